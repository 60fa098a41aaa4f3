package com.eldanex.bpm.context;

import com.eldanex.asset.BulkEditJob;

/**
 * The context of a bulk edit process: the bulk edit job.
 */
public class BulkEditJobProcessContext extends AssetListProcessContext<BulkEditJobProcessContext>
{

	private static final long serialVersionUID = 1L;

	private BulkEditJob bulkEditJob;

	public BulkEditJob getBulkEditJob()
	{
		return bulkEditJob;
	}

	public void setBulkEditJob(BulkEditJob bulkEditJob)
	{
		this.bulkEditJob = bulkEditJob;
	}
}

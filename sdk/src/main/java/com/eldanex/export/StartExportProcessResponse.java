package com.eldanex.export;

import java.io.Serializable;

/**
 * What starting an export from a selection answers: the export job's id and how many of the selected assets could and could not be exported.
 */
public class StartExportProcessResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long jobId;
	private int exportableAssetCount;
	private int unexportableAssetCount;

	public StartExportProcessResponse(Long jobId, int exportableAssetCount, int unexportableAssetCount)
	{
		this.jobId = jobId;
		this.exportableAssetCount = exportableAssetCount;
		this.unexportableAssetCount = unexportableAssetCount;
	}

	public Long getJobId()
	{
		return jobId;
	}

	public int getExportableAssetCount()
	{
		return exportableAssetCount;
	}

	public int getUnexportableAssetCount()
	{
		return unexportableAssetCount;
	}

	public void setJobId(Long jobId)
	{
		this.jobId = jobId;
	}
}

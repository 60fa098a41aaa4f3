package com.eldanex.asset.content.services;

import java.io.Serializable;
import com.eldanex.asset.BulkAssetResult;

/**
 * The asset content move job status of com.eldanex.asset.content.services (the members its callers use).
 */
public class AssetContentMoveJobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean jobStillRunning;
	private BulkAssetResult assetMoveResult;

	public boolean isJobStillRunning()
	{
		return jobStillRunning;
	}

	public void setJobStillRunning(boolean jobStillRunning)
	{
		this.jobStillRunning = jobStillRunning;
	}

	public BulkAssetResult getAssetMoveResult()
	{
		return assetMoveResult;
	}

	public void setAssetMoveResult(BulkAssetResult assetMoveResult)
	{
		this.assetMoveResult = assetMoveResult;
	}

}

package com.eldanex.asset.content.services;

import java.io.Serializable;
import com.eldanex.asset.BulkAssetResult;

/**
 * The state of a job that moves asset content to another content manager: whether it still runs,
 * and its result per asset.
 */
public class AssetContentMoveJobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String jobId;
	private boolean jobStillRunning;
	private BulkAssetResult assetMoveResult;

	public AssetContentMoveJobStatus()
	{
	}

	public AssetContentMoveJobStatus(String jobId)
	{
		this.jobId = jobId;
	}

	public String getJobId()
	{
		return jobId;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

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

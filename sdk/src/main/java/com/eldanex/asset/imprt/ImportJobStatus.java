package com.eldanex.asset.imprt;

import java.io.Serializable;

/**
 * The import job status of com.eldanex.asset.imprt (the members its callers use).
 */
public class ImportJobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean jobStillRunning;
	private long numberOfAssetsImported;
	private AssetImportResult result;

	public boolean isJobStillRunning()
	{
		return jobStillRunning;
	}

	public void setJobStillRunning(boolean jobStillRunning)
	{
		this.jobStillRunning = jobStillRunning;
	}

	public long getNumberOfAssetsImported()
	{
		return numberOfAssetsImported;
	}

	public void setNumberOfAssetsImported(long numberOfAssetsImported)
	{
		this.numberOfAssetsImported = numberOfAssetsImported;
	}

	public AssetImportResult getResult()
	{
		return result;
	}

	public void setResult(AssetImportResult result)
	{
		this.result = result;
	}

}

/*
 * Reports an import job's progress under its TeamsNumberIdentifier. The id-only constructor leaves
 * the flag false, the count 0 and the result null, so a fresh status reads as not running with
 * nothing imported until the setters run.
 */
package com.eldanex.asset.imprt;

import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;

/**
 * The state of an import job: whether it still runs, how many assets it imported, and its result.
 */
public class ImportJobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier jobId;
	private boolean jobStillRunning;
	/**
	 * A long count of imported assets, set by the caller with no range check.
	 */
	private long numberOfAssetsImported;
	private AssetImportResult result;

	public ImportJobStatus()
	{
	}

	public ImportJobStatus(TeamsNumberIdentifier jobId)
	{
		this.jobId = jobId;
	}

	public TeamsNumberIdentifier getJobId()
	{
		return jobId;
	}

	public void setJobId(TeamsNumberIdentifier jobId)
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

	public long getNumberOfAssetsImported()
	{
		return numberOfAssetsImported;
	}

	public void setNumberOfAssetsImported(long numberOfAssetsImported)
	{
		this.numberOfAssetsImported = numberOfAssetsImported;
	}

	/**
	 * Null until setResult runs, even once the job has stopped running.
	 */
	public AssetImportResult getResult()
	{
		return result;
	}

	public void setResult(AssetImportResult result)
	{
		this.result = result;
	}

}

package com.eldanex.export;

import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;

/**
 * The state of an export job: whether it is still running and, once finished, its result.
 */
public class ExportJobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier jobId;
	private boolean jobStillRunning;
	private ExportResult exportResult;

	public ExportJobStatus(TeamsNumberIdentifier jobId)
	{
		this.jobId = jobId;
	}

	public TeamsNumberIdentifier getJobId()
	{
		return jobId;
	}

	public boolean isJobStillRunning()
	{
		return jobStillRunning;
	}

	public void setJobStillRunning(boolean jobStillRunning)
	{
		this.jobStillRunning = jobStillRunning;
	}

	/**
	 * @return the result of the finished job (null while it runs)
	 */
	public ExportResult getExportResult()
	{
		return exportResult;
	}

	public void setExportResult(ExportResult exportResult)
	{
		this.exportResult = exportResult;
	}
}

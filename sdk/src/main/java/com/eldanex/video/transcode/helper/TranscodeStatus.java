/*
 * Serializable record of a transcode job's state: job id, status string, error detail, a
 * process-complete flag, and submission, start and completion times. It only stores what setters
 * give it; no field is derived from another.
 */
package com.eldanex.video.transcode.helper;

import java.io.Serializable;
import java.util.Date;

/**
 * The state of a transcode job: its status value, its error, and when it was submitted, started and completed.
 */
public class TranscodeStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Boolean, so it stays null until set, which is distinct from false.
	 */
	private Boolean processComplete;
	/**
	 * Date values are stored and returned by reference; a caller that mutates one changes this
	 * status too.
	 */
	private Date completedTime;
	private String errorDetail;
	private String jobId;
	private Date startedTime;
	private String status;
	private Date submissionTime;

	public void setProcessComplete(Boolean processComplete)
	{
		this.processComplete = processComplete;
	}

	public void setCompletedTime(Date completedTime)
	{
		this.completedTime = completedTime;
	}

	public void setErrorDetail(String errorDetail)
	{
		this.errorDetail = errorDetail;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public void setStartedTime(Date startedTime)
	{
		this.startedTime = startedTime;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setSubmissionTime(Date submissionTime)
	{
		this.submissionTime = submissionTime;
	}

	public Boolean getProcessComplete()
	{
		return processComplete;
	}

	public Date getCompletedTime()
	{
		return completedTime;
	}

	public String getErrorDetail()
	{
		return errorDetail;
	}

	public String getJobId()
	{
		return jobId;
	}

	public Date getStartedTime()
	{
		return startedTime;
	}

	public String getStatus()
	{
		return status;
	}

	public Date getSubmissionTime()
	{
		return submissionTime;
	}
}

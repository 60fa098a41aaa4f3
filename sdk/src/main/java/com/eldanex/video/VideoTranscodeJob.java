/*
 * Describes one video transcode job as a serializable bean with no logic. It holds the asset and
 * job id, the TranscodeJobRequest that was sent, the job type and priority, the server that runs
 * it, its state and error detail, and the submit, start and end times.
 */
package com.eldanex.video;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.Serializable;
import java.util.Date;

/**
 * A video transcode job: the asset, the request sent to the transcoder, the job type and priority, the transcode server, its state (see VideoConstants.VideoTranscodeStatus) and when it was submitted, started and ended.
 */
public class VideoTranscodeJob implements Serializable
{
	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	/**
	 * Date objects are stored and returned as given, not copied, so a caller who changes one also
	 * changes this job's time.
	 */
	private Date endTime;
	private String errorDetail;
	private String jobId;
	/**
	 * An int, so an unset priority reads 0.
	 */
	private int jobPriority;
	private TranscodeJobRequest jobRequest;
	private String jobType;
	private Date startTime;
	/**
	 * A plain String that is not checked on set. VideoTranscodeStatus.valueOf maps it back only
	 * when it is exactly QUEUED, STARTED, COMPLETED or ERROR; any other string makes valueOf throw
	 * IllegalArgumentException, and null makes it throw NullPointerException.
	 */
	private String status;
	private Date submitTime;
	private String transcodeServer;

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public String getErrorDetail()
	{
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail)
	{
		this.errorDetail = errorDetail;
	}

	public String getJobId()
	{
		return jobId;
	}

	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	public int getJobPriority()
	{
		return jobPriority;
	}

	public void setJobPriority(int jobPriority)
	{
		this.jobPriority = jobPriority;
	}

	public TranscodeJobRequest getJobRequest()
	{
		return jobRequest;
	}

	public void setJobRequest(TranscodeJobRequest jobRequest)
	{
		this.jobRequest = jobRequest;
	}

	public String getJobType()
	{
		return jobType;
	}

	public void setJobType(String jobType)
	{
		this.jobType = jobType;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public Date getSubmitTime()
	{
		return submitTime;
	}

	public void setSubmitTime(Date submitTime)
	{
		this.submitTime = submitTime;
	}

	public String getTranscodeServer()
	{
		return transcodeServer;
	}

	public void setTranscodeServer(String transcodeServer)
	{
		this.transcodeServer = transcodeServer;
	}
}

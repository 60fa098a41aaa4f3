/*
 * A mutable bean with one getter and setter per field and no checks, so an entry can be built up
 * piece by piece. Nothing in the class ties the status to the start and end times or to the
 * service's job id. Callers must keep those consistent themselves, for example by setting a start
 * time when moving the entry to STARTED.
 */
package com.weldero.mediaanalysis;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * An asset's entry in the media analysis queue (OTMM_MA_QUEUE): what analysis, for whom, its status
 * and times, the service's job id once submitted, and the job (activity) that queued it.
 */
public class MediaAnalysisQueue implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetIdentifier assetId;
	private MediaAnalysisQueueStatus status;
	private MediaAnalysisQueuePriority priority;
	/**
	 * queuedTime is a java.sql.Timestamp, while startTime and endTime are java.util.Date. A
	 * Timestamp is a Date, but Timestamp.equals returns false for a plain Date of the same
	 * instant, so compare these values through getTime().
	 */
	private Timestamp queuedTime;
	private String jobUserId;
	private MediaAnalysisJobType jobType;
	private String errorDetails;
	private Date startTime;
	private Date endTime;
	private String jobName;
	/**
	 * This is a boxed Long, like activityId, so null stands for not set. It is a separate value
	 * from the String jobId below.
	 */
	private Long otmmJobId;
	/**
	 * The entry's own number. MediaAnalysisDetails refers back to an entry through a queue id of
	 * this same TeamsNumberIdentifier type.
	 */
	private TeamsNumberIdentifier id;
	private Long activityId;
	private String jobId;
	private String assetName;

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public MediaAnalysisQueueStatus getStatus() {
		return status;
	}

	public void setStatus(MediaAnalysisQueueStatus status) {
		this.status = status;
	}

	public MediaAnalysisQueuePriority getPriority() {
		return priority;
	}

	public void setPriority(MediaAnalysisQueuePriority priority) {
		this.priority = priority;
	}

	public Timestamp getQueuedTime() {
		return queuedTime;
	}

	public void setQueuedTime(Timestamp queuedTime) {
		this.queuedTime = queuedTime;
	}

	public String getJobUserId() {
		return jobUserId;
	}

	public void setJobUserId(String jobUserId) {
		this.jobUserId = jobUserId;
	}

	public MediaAnalysisJobType getJobType() {
		return jobType;
	}

	public void setJobType(MediaAnalysisJobType jobType) {
		this.jobType = jobType;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	/** When the queue processor took the entry (status STARTED). */
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Long getOtmmJobId() {
		return otmmJobId;
	}

	public void setOtmmJobId(Long otmmJobId) {
		this.otmmJobId = otmmJobId;
	}

	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	public Long getActivityId() {
		return activityId;
	}

	public void setActivityId(Long activityId) {
		this.activityId = activityId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}


}

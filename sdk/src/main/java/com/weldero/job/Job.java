/*
 * Serializable description of one job: its ids, name, type and class, the caller's role, the
 * assets concerned, the carried context, the status, its steps, and create, start and end times.
 * All accessors store and return values as given. startTime and steps are declared after the other
 * accessors but behave like the rest.
 */
package com.weldero.job;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.List;

import java.util.Date;

/**
 * Job value type of the job area, carried between the server and its clients.
 */
public class Job implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, null until set.
	 */
	private Long jobId;
	private JobDetails jobDetails;
	/**
	 * The id list and the separate count are set independently, and nothing keeps them in
	 * agreement.
	 */
	private List<AssetIdentifier> assetIds;
	private Long assetCount;
	/**
	 * The role of the user in this job, drawn from INITIATOR, MANAGER or WATCHER.
	 */
	private JobConstants.AssigneeRole userRole;
	private String jobName;
	/**
	 * A free string kept beside the JobClass enum; nothing here keeps the two in step.
	 */
	private String jobType;
	private JobClass jobClass;
	/**
	 * Holds the named values carried between steps; it is stored by reference, so changes made
	 * through it are visible here.
	 */
	private JobContext jobContext;
	private Status status;
	/**
	 * All three timestamps are mutable Dates kept as the caller's instances.
	 */
	private Date endTime;
	private Date createTime;

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public JobDetails getJobDetails() {
		return jobDetails;
	}

	public void setJobDetails(JobDetails jobDetails) {
		this.jobDetails = jobDetails;
	}

	public List<AssetIdentifier> getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(List<AssetIdentifier> assetIds) {
		this.assetIds = assetIds;
	}

	public Long getAssetCount() {
		return assetCount;
	}

	public void setAssetCount(Long assetCount) {
		this.assetCount = assetCount;
	}

	public JobConstants.AssigneeRole getUserRole() {
		return userRole;
	}

	public void setUserRole(JobConstants.AssigneeRole userRole) {
		this.userRole = userRole;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public JobClass getJobClass() {
		return jobClass;
	}

	public void setJobClass(JobClass jobClass) {
		this.jobClass = jobClass;
	}

	public JobContext getJobContext() {
		return jobContext;
	}

	public void setJobContext(JobContext jobContext) {
		this.jobContext = jobContext;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	private Date startTime;
	/**
	 * Stored and returned by reference, null until set.
	 */
	private List<Step> steps;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public List<Step> getSteps() {
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}


}

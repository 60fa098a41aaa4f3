package com.weldero.job;

import java.io.Serializable;
import java.util.List;

import java.util.Date;

/**
 * Job value type of the job area, carried between the server and its clients.
 */
public class Job implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long jobId;
	private JobDetails jobDetails;
	private List<Object> assetIds;
	private Long assetCount;
	private Object userRole;
	private Object jobName;
	private Object jobType;
	private JobClass jobClass;
	private Object jobContext;
	private Object status;
	private Object endTime;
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

	public List<Object> getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(List<Object> assetIds) {
		this.assetIds = assetIds;
	}

	public Long getAssetCount() {
		return assetCount;
	}

	public void setAssetCount(Long assetCount) {
		this.assetCount = assetCount;
	}

	public Object getUserRole() {
		return userRole;
	}

	public void setUserRole(Object userRole) {
		this.userRole = userRole;
	}

	public Object getJobName() {
		return jobName;
	}

	public void setJobName(Object jobName) {
		this.jobName = jobName;
	}

	public Object getJobType() {
		return jobType;
	}

	public void setJobType(Object jobType) {
		this.jobType = jobType;
	}

	public JobClass getJobClass() {
		return jobClass;
	}

	public void setJobClass(JobClass jobClass) {
		this.jobClass = jobClass;
	}

	public Object getJobContext() {
		return jobContext;
	}

	public void setJobContext(Object jobContext) {
		this.jobContext = jobContext;
	}

	public Object getStatus() {
		return status;
	}

	public void setStatus(Object status) {
		this.status = status;
	}

	public Object getEndTime() {
		return endTime;
	}

	public void setEndTime(Object endTime) {
		this.endTime = endTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	private Date startTime;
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

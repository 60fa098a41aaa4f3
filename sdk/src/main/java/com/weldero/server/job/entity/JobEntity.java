/*
 * Holds one job row: its Long jobId, name, type and JobClass, the creating user as a String, the
 * creation time and instance id. It also holds the set of JobAssetsEntity rows that link assets to
 * the job. The accessors store and return references as given, so callers share the Date and the
 * Set with this entity.
 */
package com.weldero.server.job.entity;

import com.weldero.job.JobClass;
import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Persistent JobEntity record of the job.entity area, with the members the storage code uses.
 */
public class JobEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private Long jobId;
	private String jobName;
	private Date createTime;
	private String jobType;
	private Long jobInstanceId;
	/**
	 * Set membership is decided by equals and hashCode, which JobAssetsEntity does not override.
	 * So two entries with the same jobId and assetId both stay in the set.
	 */
	private Set<JobAssetsEntity> jobAssetsEntities;
	private JobClass jobClass;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public Long getJobInstanceId() {
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
	}

	public Set<JobAssetsEntity> getJobAssetsEntities() {
		return jobAssetsEntities;
	}

	public void setJobAssetsEntities(Set<JobAssetsEntity> jobAssetsEntities) {
		this.jobAssetsEntities = jobAssetsEntities;
	}

	public JobClass getJobClass() {
		return jobClass;
	}

	public void setJobClass(JobClass jobClass) {
		this.jobClass = jobClass;
	}


}

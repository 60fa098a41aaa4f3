/*
 * Carries the data for a sub job under a parent job: the job name and class, the login id, the
 * persistence type, the parent's instance id and name, an otmmJobId and a JobContext. SubJob holds
 * one of these next to its own id, submit time and status.
 */
package com.weldero.job.subjob;

import com.weldero.job.JobContext;
import java.io.Serializable;

/**
 * SubJobRequest value type of the job.subjob area, carried between the server and its clients.
 */
public class SubJobRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobName;
	private String loginId;
	/**
	 * persistentType and jobClass are plain Strings here, where JobRequest uses the
	 * ContextPersistentType and JobClass types. Nothing in this class converts between them.
	 */
	private String persistentType;
	private Long parentJobInstanceId;
	private Long otmmJobId;
	private String jobClass;
	private JobContext jobContext;
	private String parentJobName;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPersistentType() {
		return persistentType;
	}

	public void setPersistentType(String persistentType) {
		this.persistentType = persistentType;
	}

	public Long getParentJobInstanceId() {
		return parentJobInstanceId;
	}

	public void setParentJobInstanceId(Long parentJobInstanceId) {
		this.parentJobInstanceId = parentJobInstanceId;
	}

	public Long getOtmmJobId() {
		return otmmJobId;
	}

	public void setOtmmJobId(Long otmmJobId) {
		this.otmmJobId = otmmJobId;
	}

	public String getJobClass() {
		return jobClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public JobContext getJobContext() {
		return jobContext;
	}

	public void setJobContext(JobContext jobContext) {
		this.jobContext = jobContext;
	}

	public String getParentJobName() {
		return parentJobName;
	}

	public void setParentJobName(String parentJobName) {
		this.parentJobName = parentJobName;
	}


}

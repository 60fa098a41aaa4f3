/*
 * Carries what a caller supplies to start a job: who starts it, the job type, name and JobClass,
 * an optional starting JobContext and parameter list, a job id, and how the context is persisted.
 * JobServices.initiateJob and createAndInitiateJob pass it unchanged to the remote JobService.
 * JobPluginService.initiateJob takes it to create the instance and its first execution.
 */
package com.weldero.job;

import java.io.Serializable;
import java.util.List;

/**
 * JobRequest value type of the job area, carried between the server and its clients.
 */
public class JobRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String initiatorLoginId;
	private String jobType;
	private String jobName;
	private JobClass jobClass;
	private JobContext jobContext;
	/**
	 * Boxed, so null marks a request with no job id set; nothing in this class fills it.
	 */
	private Long jobId;
	private ContextPersistentType contextPersistentType;
	private List<JobParameter> jobParameters;

	public String getInitiatorLoginId() {
		return initiatorLoginId;
	}

	public void setInitiatorLoginId(String initiatorLoginId) {
		this.initiatorLoginId = initiatorLoginId;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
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

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public ContextPersistentType getContextPersistentType() {
		return contextPersistentType;
	}

	public void setContextPersistentType(ContextPersistentType contextPersistentType) {
		this.contextPersistentType = contextPersistentType;
	}

	public List<JobParameter> getJobParameters() {
		return jobParameters;
	}

	public void setJobParameters(List<JobParameter> jobParameters) {
		this.jobParameters = jobParameters;
	}


}

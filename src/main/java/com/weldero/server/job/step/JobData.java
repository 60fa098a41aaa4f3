/*
 * Plain holder for one job run's ids, initiator login, step name and runtime parameters, passed to
 * steps, deciders and evaluation services; each field starts null except as getJobParameters below
 * fills it.
 */
package com.weldero.server.job.step;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a generic structure which holds all the attributes of a Job or job Instance.
 *
 */
public class JobData {
	
	
	private Long jobExecutionId;
	private Long jobInstanceId;
	private Long stepId;
	/**
	 * Runtime input parameters of the job.
	 */
	private Map<String, Object> jobParameters;
	private String initiatorLoginId;
	private String stepName;
	public Long getJobExecutionId() {
		return jobExecutionId;
	}
	public void setJobExecutionId(Long jobExecutionId) {
		this.jobExecutionId = jobExecutionId;
	}
	public Long getJobInstanceId() {
		return jobInstanceId;
	}
	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
	}
	public Long getStepId() {
		return stepId;
	}
	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}
	/**
	 * Never returns null: a missing map is replaced by an empty HashMap, which later puts then go
	 * into.
	 */
	public Map<String, Object> getJobParameters() {
		if(jobParameters==null) {
			jobParameters = new HashMap<String, Object>();
		}
		return jobParameters;
	}
	/**
	 * Passing null here makes the next read create a fresh empty map.
	 */
	public void setJobParameters(Map<String, Object> jobParameters) {
		this.jobParameters = jobParameters;
	}
	public String getInitiatorLoginId() {
		return initiatorLoginId;
	}
	public void setInitiatorLoginId(String loginId) {
		this.initiatorLoginId = loginId;
	}
	public String getStepName() {
		return stepName;
	}
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

}

/*
 * Plain holder for a job's execution, instance and step ids, its parameters and the initiator's
 * login id, passed to BaseStep.executeStep and BaseJobDecider.executeDecider.
 */
package com.weldero.server.job.step;

import java.util.HashMap;
import java.util.Map;

public class JobData {

	private Long jobExecutionId;
	
	private Long jobInstanceId;
	
	private Long stepId;
	
	private Map<String,Object> jobParameters;
	
	private String initiatorLoginId;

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

	public Map<String, Object> getJobParameters() {
		// Creates an empty map on first access so callers can add parameters without a null check;
		// after setJobParameters(null) the next call creates a fresh one.
		if(jobParameters == null){
			jobParameters = new HashMap<String, Object>();
		}
		return jobParameters;
	}

	public void setJobParameters(Map<String, Object> jobParameters) {
		this.jobParameters = jobParameters;
	}

	public String getInitiatorLoginId() {
		return initiatorLoginId;
	}

	public void setInitiatorLoginId(String loginId) {
		this.initiatorLoginId = loginId;
	}
}

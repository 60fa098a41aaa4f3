/*
 * Describes one run of a job as clients see it: its id, type and name, start and end times,
 * Status, and optionally its JobContext and Step list. JobPluginService.retrieveJobInstance
 * returns one, and JobInstanceCollection gathers a page of them for retrieveJobInstances.
 */
package com.weldero.job;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * JobInstance value type of the job area, carried between the server and its clients.
 */
public class JobInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date startTime;
	/**
	 * Nothing here checks that the end time follows the start time or matches the status, and
	 * either time may be null.
	 */
	private Date endTime;
	private Status status;
	/**
	 * Per JobPluginService.retrieveJobInstance, the context and the steps are filled when its
	 * loadJobContext and loadSteps arguments ask for them.
	 */
	private JobContext jobContext;
	private List<Step> steps;
	private Long jobInstanceId;
	private String jobType;
	private String jobName;
	private Long otmmJobId;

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

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public JobContext getJobContext() {
		return jobContext;
	}

	public void setJobContext(JobContext jobContext) {
		this.jobContext = jobContext;
	}

	public List<Step> getSteps() {
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	public Long getJobInstanceId() {
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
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

	public Long getOtmmJobId() {
		return otmmJobId;
	}

	public void setOtmmJobId(Long otmmJobId) {
		this.otmmJobId = otmmJobId;
	}


}

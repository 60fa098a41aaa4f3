package com.weldero.job.subjob;

import java.io.Serializable;
import java.util.Date;

/**
 * SubJob value type of the job.subjob area, carried between the server and its clients.
 */
public class SubJob implements Serializable {

	private static final long serialVersionUID = 1L;

	private SubJobRequest subJobRequest;
	private Long id;
	private Date submitTime;
	private String status;
	private Long jobInstanceId;

	public SubJobRequest getSubJobRequest() {
		return subJobRequest;
	}

	public void setSubJobRequest(SubJobRequest subJobRequest) {
		this.subJobRequest = subJobRequest;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getJobInstanceId() {
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
	}

	/** name of the server that queued the sub job; only that server's SubJobProcessor starts it */
	private String hostName;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

}

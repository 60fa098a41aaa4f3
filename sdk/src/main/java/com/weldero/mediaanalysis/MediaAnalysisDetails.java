package com.weldero.mediaanalysis;

import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;

/**
 * What the media analysis service answered for one analysis job: the service's job id, the queue
 * entry it belongs to and the response itself (JSON text).
 */
public class MediaAnalysisDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobId;
	private TeamsNumberIdentifier queueId;
	private String response;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public TeamsNumberIdentifier getQueueId() {
		return queueId;
	}

	public void setQueueId(TeamsNumberIdentifier queueId) {
		this.queueId = queueId;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}

package com.weldero.mediaanalysis;

import java.io.Serializable;

/**
 * MediaAnalysisDetails value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MediaAnalysisDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobId;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}


}

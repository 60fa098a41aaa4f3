package com.weldero.job;

import java.io.Serializable;

/**
 * JobDefinition value type of the job area, carried between the server and its clients.
 */
public class JobDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobType;
	private String description;

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}


}

package com.weldero.server.job.metadata.bean;

import java.util.Collection;

/**
 * Keeps track of a job type and the fields it needs to be notified about.
 *
 */
class JobToFields {
	
	private String jobType;
	
	private Collection<FieldAndModel> fieldAndModels;
	
	public String getJobType() {
		return jobType;
	}
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public Collection<FieldAndModel> getFieldAndModels() {
		return fieldAndModels;
	}
	public void setFieldAndModels(Collection<FieldAndModel> fieldAndModels) {
		this.fieldAndModels = fieldAndModels;
	}

}

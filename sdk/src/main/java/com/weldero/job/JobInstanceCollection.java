package com.weldero.job;

import java.io.Serializable;
import java.util.List;

/**
 * JobInstanceCollection value type of the job area, carried between the server and its clients.
 */
public class JobInstanceCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object collectionSummary;
	private List<JobInstance> jobInstances;

	public Object getCollectionSummary() {
		return collectionSummary;
	}

	public void setCollectionSummary(Object collectionSummary) {
		this.collectionSummary = collectionSummary;
	}

	public List<JobInstance> getJobInstances() {
		return jobInstances;
	}

	public void setJobInstances(List<JobInstance> jobInstances) {
		this.jobInstances = jobInstances;
	}


}

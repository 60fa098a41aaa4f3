package com.weldero.job;

import java.io.Serializable;
import java.util.List;

/**
 * JobCollection value type of the job area, carried between the server and its clients.
 */
public class JobCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Job> jobs;

	public List<Job> getJobs() {
		return jobs;
	}

	public void setJobs(List<Job> jobs) {
		this.jobs = jobs;
	}

	private Object collectionSummary;

	public Object getCollectionSummary() {
		return collectionSummary;
	}

	public void setCollectionSummary(Object collectionSummary) {
		this.collectionSummary = collectionSummary;
	}


}

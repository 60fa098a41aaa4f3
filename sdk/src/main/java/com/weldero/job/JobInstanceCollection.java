/*
 * Wraps one page of job instances, as JobPluginService.retrieveJobInstances returns them, together
 * with a CollectionSummary.
 */
package com.weldero.job;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * JobInstanceCollection value type of the job area, carried between the server and its clients.
 */
public class JobInstanceCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private CollectionSummary collectionSummary;
	/**
	 * The setter keeps the caller's list reference, so later changes to that list show here. Null
	 * and an empty list are both accepted.
	 */
	private List<JobInstance> jobInstances;

	public CollectionSummary getCollectionSummary() {
		return collectionSummary;
	}

	public void setCollectionSummary(CollectionSummary collectionSummary) {
		this.collectionSummary = collectionSummary;
	}

	public List<JobInstance> getJobInstances() {
		return jobInstances;
	}

	public void setJobInstances(List<JobInstance> jobInstances) {
		this.jobInstances = jobInstances;
	}


}

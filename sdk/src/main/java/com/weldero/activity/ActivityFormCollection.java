package com.weldero.activity;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * ActivityFormCollection value type of the activity area, carried between the server and its clients.
 */
public class ActivityFormCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private CollectionSummary collectionSummary;

	private List<ActivityForm> activityForms;

	public List<ActivityForm> getActivityForms() {
		return activityForms;
	}

	public void setActivityForms(List<ActivityForm> activityForms) {
		this.activityForms = activityForms;
	}

	/**
	 * @return the paging summary: total count, offset and page size
	 */
	public CollectionSummary getCollectionSummary() {
		return collectionSummary;
	}

	public void setCollectionSummary(CollectionSummary collectionSummary) {
		this.collectionSummary = collectionSummary;
	}
}

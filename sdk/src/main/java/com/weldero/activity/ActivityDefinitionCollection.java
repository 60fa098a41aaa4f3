package com.weldero.activity;

import com.eldanex.common.CollectionSummary;
import java.io.Serializable;
import java.util.List;

/**
 * ActivityDefinitionCollection value type of the activity area, carried between the server and its clients.
 */
public class ActivityDefinitionCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private CollectionSummary collectionSummary;

	private List<ActivityDefinition> activityDefinitions;

	public List<ActivityDefinition> getActivityDefinitions() {
		return activityDefinitions;
	}

	public void setActivityDefinitions(List<ActivityDefinition> activityDefinitions) {
		this.activityDefinitions = activityDefinitions;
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

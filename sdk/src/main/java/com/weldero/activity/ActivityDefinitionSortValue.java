/*
 * Pairs one sort field of activity definitions with its direction, as one entry of the definition
 * criteria's sort list.
 */
package com.weldero.activity;

import com.weldero.common.SortOrder;
import java.io.Serializable;

/**
 * ActivityDefinitionSortValue value type of the activity area, carried between the server and its clients.
 */
public class ActivityDefinitionSortValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Either part stays null until set, and nothing ties the two together.
	 */
	private ActivityDefinitionSortField activityDefinitionSortField;
	private SortOrder sortOrder;

	public ActivityDefinitionSortField getActivityDefinitionSortField() {
		return activityDefinitionSortField;
	}

	public void setActivityDefinitionSortField(ActivityDefinitionSortField activityDefinitionSortField) {
		this.activityDefinitionSortField = activityDefinitionSortField;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}


}

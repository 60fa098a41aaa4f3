package com.weldero.activity;

import java.io.Serializable;

/**
 * ActivityDefinitionSortValue value type of the activity area, carried between the server and its clients.
 */
public class ActivityDefinitionSortValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object activityDefinitionSortField;
	private Object sortOrder;

	public Object getActivityDefinitionSortField() {
		return activityDefinitionSortField;
	}

	public void setActivityDefinitionSortField(Object activityDefinitionSortField) {
		this.activityDefinitionSortField = activityDefinitionSortField;
	}

	public Object getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Object sortOrder) {
		this.sortOrder = sortOrder;
	}


}

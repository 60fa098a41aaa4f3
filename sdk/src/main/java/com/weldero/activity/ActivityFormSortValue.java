package com.weldero.activity;

import java.io.Serializable;

/**
 * ActivityFormSortValue value type of the activity area, carried between the server and its clients.
 */
public class ActivityFormSortValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object activityFormSortField;
	private Object sortOrder;

	public Object getActivityFormSortField() {
		return activityFormSortField;
	}

	public void setActivityFormSortField(Object activityFormSortField) {
		this.activityFormSortField = activityFormSortField;
	}

	public Object getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Object sortOrder) {
		this.sortOrder = sortOrder;
	}


}

/*
 * Pairs one sort field of activity forms with its direction, as one entry of the form criteria's
 * sort list.
 */
package com.weldero.activity;

import com.weldero.common.SortOrder;
import java.io.Serializable;

/**
 * ActivityFormSortValue value type of the activity area, carried between the server and its clients.
 */
public class ActivityFormSortValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null parts stay null; nothing defaults the order or checks the field.
	 */
	private ActivityFormSortField activityFormSortField;
	private SortOrder sortOrder;

	public ActivityFormSortField getActivityFormSortField() {
		return activityFormSortField;
	}

	public void setActivityFormSortField(ActivityFormSortField activityFormSortField) {
		this.activityFormSortField = activityFormSortField;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}


}

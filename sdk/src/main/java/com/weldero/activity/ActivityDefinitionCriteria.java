/*
 * Carries one page request for activity definitions: page size, page number and the sort keys to
 * apply.
 */
package com.weldero.activity;

import java.io.Serializable;
import java.util.List;

/**
 * ActivityDefinitionCriteria value type of the activity area, carried between the server and its clients.
 */
public class ActivityDefinitionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ints read as 0 when unset, and no setter rejects zero or negative values.
	 */
	private int pageSize;
	private int pageNumber;
	/**
	 * Null until set; the getter returns the stored list itself, not a copy.
	 */
	private List<ActivityDefinitionSortValue> activityDefinitionSortValues;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public List<ActivityDefinitionSortValue> getActivityDefinitionSortValues() {
		return activityDefinitionSortValues;
	}

	public void setActivityDefinitionSortValues(List<ActivityDefinitionSortValue> activityDefinitionSortValues) {
		this.activityDefinitionSortValues = activityDefinitionSortValues;
	}


}

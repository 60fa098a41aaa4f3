/*
 * Carries one page request for activity forms: page size, page number and sort keys, shaped like
 * the definition criteria.
 */
package com.weldero.activity;

import java.io.Serializable;
import java.util.List;

/**
 * ActivityFormCriteria value type of the activity area, carried between the server and its clients.
 */
public class ActivityFormCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unset ints read as 0, and nothing here rejects zero or negative pages.
	 */
	private int pageSize;
	private int pageNumber;
	/**
	 * Null until set and returned without copying.
	 */
	private List<ActivityFormSortValue> activityFormSortValues;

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

	public List<ActivityFormSortValue> getActivityFormSortValues() {
		return activityFormSortValues;
	}

	public void setActivityFormSortValues(List<ActivityFormSortValue> activityFormSortValues) {
		this.activityFormSortValues = activityFormSortValues;
	}


}

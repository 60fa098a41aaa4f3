package com.weldero.activity;

import java.io.Serializable;

/**
 * Sort of a locked activities search: the field ("name", "lockOwner" or "id") and the order (0 ascending, 1 descending).
 */
public class LockedActivitiesSortOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sortBy;
	private int sortOrder;

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}

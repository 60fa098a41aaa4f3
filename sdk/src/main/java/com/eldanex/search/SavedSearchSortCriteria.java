package com.eldanex.search;

import java.io.Serializable;

/**
 * Sort order of saved search lists.
 */
public class SavedSearchSortCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sortField;
	private boolean ascending;

	/** Returns the sortField. */
	public String getSortField() {
		return sortField;
	}

	/** Sets the sortField. */
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	/** Returns the ascending. */
	public boolean isAscending() {
		return ascending;
	}

	/** Sets the ascending. */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

}

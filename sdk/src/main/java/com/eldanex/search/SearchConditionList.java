/*
 * Holds search conditions in their order as one object.
 */
package com.eldanex.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of search conditions.
 */
public class SearchConditionList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SearchCondition> searchConditions;

	/** Returns the searchConditions. */
	public List<SearchCondition> getSearchConditions() {
		return searchConditions;
	}

	/** Sets the searchConditions. */
	public void setSearchConditions(List<SearchCondition> searchConditions) {
		this.searchConditions = searchConditions;
	}

/**
 * Starts with an empty list; setSearchConditions may replace it with null, which
 * getSearchConditions then returns as is.
 */
public SearchConditionList() {
	this.searchConditions = new ArrayList<SearchCondition>();
}
}

/*
 * Pairs one SortParameter with a boolean order flag; a new object has a null parameter and a false
 * flag.
 */
package com.eldanex.creativereview;

import java.io.Serializable;

/**
 * How creative reviews (or their reviewers' tasks) are sorted.
 */
public class CreativeReviewSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SortParameter sortParameter;
	/**
	 * The class gives true no meaning of its own: the boolean is passed through unchanged and read
	 * through getSortOrder rather than an is-prefixed getter.
	 */
	private boolean sortOrder;

	/** The fields reviews sort on. */
	public enum SortParameter
	{
		NAME, DESCRIPTION, DUE_DATE, PRIORITY, STATUS, TYPE, ROLE, FOLDER_NAME, STARTED_USER_NAME
	}

	public SortParameter getSortParameter()
	{
		return sortParameter;
	}

	public void setSortParameter(SortParameter sortParameter)
	{
		this.sortParameter = sortParameter;
	}

	public boolean getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(boolean sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}

package com.eldanex.asset;

import java.io.Serializable;

/**
 * How a page of locked assets is sorted: the sort column name (e.g. "name") and the order (0 ascending, 1 descending).
 */
public class LockedAssetsSortOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Sort order value for ascending. */
	public static final int ASCENDING = 0;
	/** Sort order value for descending. */
	public static final int DESCENDING = 1;

	private String sortBy;
	private int sortOrder = ASCENDING;

	public LockedAssetsSortOptions()
	{
	}

	public String getSortBy()
	{
		return sortBy;
	}

	public void setSortBy(String sortBy)
	{
		this.sortBy = sortBy;
	}

	public int getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}

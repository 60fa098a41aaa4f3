package com.eldanex.user.quicklist;

import java.io.Serializable;

/**
 * How quick lists are sorted: by which parameter and in which order (true is ascending).
 */
public class QuickListSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * What quick lists can be sorted by.
	 */
	public enum SortParameter
	{
		CREATE_DATE, NAME, USER_NAME
	}

	private SortParameter sortParameter = SortParameter.NAME;
	private boolean sortOrder = true;

	public QuickListSortCriteria()
	{
	}

	public SortParameter getSortParameter()
	{
		return sortParameter;
	}

	public void setSortParameter(SortParameter sortParameter)
	{
		this.sortParameter = sortParameter;
	}

	/**
	 * @return true for ascending order
	 */
	public boolean getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(boolean sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}

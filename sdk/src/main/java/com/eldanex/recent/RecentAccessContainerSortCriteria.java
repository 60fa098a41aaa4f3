package com.eldanex.recent;

import java.io.Serializable;

/**
 * The recent access container sort criteria of com.eldanex.recent (the members its callers use).
 */
public class RecentAccessContainerSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String sortField;
	private String sortOrder;

	public String getSortField()
	{
		return sortField;
	}

	public void setSortField(String sortField)
	{
		this.sortField = sortField;
	}

	public String getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(String sortOrder)
	{
		this.sortOrder = sortOrder;
	}

}

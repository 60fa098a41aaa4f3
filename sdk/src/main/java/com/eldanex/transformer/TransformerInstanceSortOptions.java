package com.eldanex.transformer;

import com.weldero.common.SortOrder;

import java.io.Serializable;

/**
 * The order in which transformer instances are returned.
 */
public class TransformerInstanceSortOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SORT_BY sortBy = SORT_BY.ID;
	private SortOrder sortOrder = SortOrder.ASCENDING;

	public TransformerInstanceSortOptions()
	{
	}

	public SORT_BY getSortBy()
	{
		return sortBy;
	}

	public void setSortBy(SORT_BY sortBy)
	{
		this.sortBy = sortBy;
	}

	public SortOrder getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/** The column transformer instances are sorted on. */
	public enum SORT_BY
	{
		ID, NAME, DESCRIPTION, TYPE
	}
}

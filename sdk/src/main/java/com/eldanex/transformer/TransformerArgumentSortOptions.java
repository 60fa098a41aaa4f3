package com.eldanex.transformer;

import com.weldero.common.SortOrder;

/**
 * The order in which transformer arguments are returned.
 */
public class TransformerArgumentSortOptions
{
	private static final long serialVersionUID = 1L;

	private SORT_BY sortBy = SORT_BY.ID;
	private SortOrder sortOrder = SortOrder.ASCENDING;

	public TransformerArgumentSortOptions()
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

	/** The column transformer arguments are sorted on. */
	public enum SORT_BY
	{
		ID, NAME, DESCRIPTION, ARGUMENT_NUMBER
	}
}

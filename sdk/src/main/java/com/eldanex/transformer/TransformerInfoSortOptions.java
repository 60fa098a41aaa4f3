/*
 * Holds one sort key for transformer lists: a column from SORT_BY and a direction from SORT_ORDER.
 * The no-arg constructor keeps the defaults, name ascending, and the two-arg constructor replaces
 * both.
 */
package com.eldanex.transformer;

/**
 * The order in which transformers are returned.
 */
public class TransformerInfoSortOptions
{
	private static final long serialVersionUID = 1L;

	private SORT_BY sortBy = SORT_BY.NAME;
	private SORT_ORDER sortOrder = SORT_ORDER.ASC;

	public TransformerInfoSortOptions()
	{
	}

	/**
	 * Stores both values as given, null included, so passing null drops the defaults.
	 */
	public TransformerInfoSortOptions(SORT_BY sortBy, SORT_ORDER sortOrder)
	{
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
	}

	public SORT_BY getSortBy()
	{
		return sortBy;
	}

	public void setSortBy(SORT_BY sortBy)
	{
		this.sortBy = sortBy;
	}

	public SORT_ORDER getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(SORT_ORDER sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/** The column transformers are sorted on. */
	public enum SORT_BY
	{
		NAME, DESCRIPTION, TRANSFORMER_ID
	}

	/** Ascending or descending. */
	public enum SORT_ORDER
	{
		ASC, DESC
	}
}

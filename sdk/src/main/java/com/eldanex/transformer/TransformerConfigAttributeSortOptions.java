package com.eldanex.transformer;

import com.weldero.common.SortOrder;

/**
 * The order in which a transformer's configuration attributes are returned.
 */
public class TransformerConfigAttributeSortOptions
{
	private static final long serialVersionUID = 1L;

	private SORT_BY sortBy = SORT_BY.NAME;
	private SortOrder sortOrder = SortOrder.ASCENDING;

	public TransformerConfigAttributeSortOptions()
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

	/** The column configuration attributes are sorted on. */
	public enum SORT_BY
	{
		NAME("attr_name"), VALUE("attr_value");

		private final String column;

		SORT_BY(String column)
		{
			this.column = column;
		}

		/**
		 * @return the column of the configuration attribute table
		 */
		public String getColumn()
		{
			return column;
		}
	}

	/**
	 * @return the order by term (column and direction) for the sort option, e.g. "attr_name asc"
	 */
	public static String getTransformerConfigAttrSortingDetail(TransformerConfigAttributeSortOptions sortOption)
	{
		SORT_BY by = (sortOption.getSortBy() == null) ? SORT_BY.NAME : sortOption.getSortBy();
		String direction = (sortOption.getSortOrder() == SortOrder.DESCENDING) ? "desc" : "asc";
		return by.getColumn() + " " + direction;
	}
}

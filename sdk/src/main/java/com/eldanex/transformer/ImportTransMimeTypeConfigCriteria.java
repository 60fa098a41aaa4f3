package com.eldanex.transformer;

import com.weldero.common.SortOrder;

/**
 * Which import transformer mime type configurations to retrieve and in which order.
 */
public class ImportTransMimeTypeConfigCriteria
{
	private static final long serialVersionUID = 1L;

	private RetrieveBy retrieveBy = RetrieveBy.ALL;
	private Object value;
	private SortBy sortBy = SortBy.SEQUENCE_NUMBER;
	private SortOrder sortOrder = SortOrder.ASCENDING;

	public ImportTransMimeTypeConfigCriteria()
	{
	}

	public RetrieveBy getRetrieveBy()
	{
		return retrieveBy;
	}

	public void setRetrieveBy(RetrieveBy retrieveBy)
	{
		this.retrieveBy = retrieveBy;
	}

	/**
	 * @return a TeamsIdentifier, mime type or ImportTransMimeTypeConfKey, after retrieveBy
	 */
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public SortBy getSortBy()
	{
		return sortBy;
	}

	public void setSortBy(SortBy sortBy)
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

	/** What the value of the criteria is. */
	public enum RetrieveBy
	{
		ALL, TRANSFORMER_ID, MIME_TYPE, CONFIGURATION_KEY
	}

	/** The column the configurations are sorted on. */
	public enum SortBy
	{
		TRANSFORMER_ID, MIME_TYPE, SEQUENCE_NUMBER
	}
}

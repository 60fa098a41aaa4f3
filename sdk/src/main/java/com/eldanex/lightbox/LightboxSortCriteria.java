/*
 * Pairs a LightboxSortField (name, creation date or content type) with a LightboxSortOrder
 * (ascending or descending). Both fields start null until set.
 */
package com.eldanex.lightbox;

import java.io.Serializable;

/**
 * How lightbox elements are sorted: the field and the order.
 */
public class LightboxSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LightboxConstants.LightboxSortField sortParameter;
	/**
	 * This is set independently of the field, so setting one leaves the other as it was.
	 */
	private LightboxConstants.LightboxSortOrder sortOrder;

	public LightboxConstants.LightboxSortField getSortParameter()
	{
		return sortParameter;
	}

	public void setSortParameter(LightboxConstants.LightboxSortField sortParameter)
	{
		this.sortParameter = sortParameter;
	}

	public LightboxConstants.LightboxSortOrder getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(LightboxConstants.LightboxSortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

}

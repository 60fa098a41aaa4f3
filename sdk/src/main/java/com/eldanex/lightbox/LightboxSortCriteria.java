package com.eldanex.lightbox;

import java.io.Serializable;

/**
 * The lightbox sort criteria of com.eldanex.lightbox (the members its callers use).
 */
public class LightboxSortCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LightboxConstants.LightboxSortField sortParameter;
	private String sortOrder;

	public LightboxConstants.LightboxSortField getSortParameter()
	{
		return sortParameter;
	}

	public void setSortParameter(LightboxConstants.LightboxSortField sortParameter)
	{
		this.sortParameter = sortParameter;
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

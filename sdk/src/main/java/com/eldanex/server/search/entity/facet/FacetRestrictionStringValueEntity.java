package com.eldanex.server.search.entity.facet;

import java.io.Serializable;

/**
 * One string value of a facet restriction (a chosen value, or one component of a value path), as
 * stored in its own row; a null value marks an empty list.
 */
public class FacetRestrictionStringValueEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String value;

	/** For the mapping layer. */
	public FacetRestrictionStringValueEntity()
	{
	}

	public FacetRestrictionStringValueEntity(String value)
	{
		this.value = value;
	}

	/** Returns the value, null for the empty-list marker. */
	public String getValue()
	{
		return value;
	}

	/** Sets the value. */
	public void setValue(String value)
	{
		this.value = value;
	}
}

/*
 * Holds one transformer's id together with its configuration attributes as a name-to-value map, as
 * a serializable value object.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Map;

/**
 * The configuration attributes (name to value) of one transformer.
 */
public class TransformerConfigAttributes implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier transformerId;
	private Map<String, String> transformerConfigurationAttributes;

	public TransformerConfigAttributes()
	{
	}

	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	public Map<String, String> getTransformerConfigurationAttributes()
	{
		return transformerConfigurationAttributes;
	}

	/**
	 * The setter keeps the caller's map itself, so later changes to that map show through the
	 * getter.
	 */
	public void setTransformerConfigurationAttributes(Map<String, String> transformerConfigurationAttributes)
	{
		this.transformerConfigurationAttributes = transformerConfigurationAttributes;
	}
}

/*
 * One choosable value of a transformer argument, held as a name and a value string. It is linked
 * back to its argument by transformerArgumentId, and to its transformer by both a TeamsIdentifier
 * and a legacy numeric id. Fields are filled only through setters, and nothing here checks that
 * these links agree.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;

/**
 * One value a user may choose for a transformer argument (a row of the argument value table).
 */
public class TransformerArgumentValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private TeamsIdentifier transformerId;
	private TeamsNumberIdentifier legacyTransformerId;
	/**
	 * Same identifier type as TransformerArgument.id, the id of the argument this value belongs
	 * to.
	 */
	private TeamsNumberIdentifier transformerArgumentId;
	private String name;
	private String value;

	public TransformerArgumentValue()
	{
	}

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public TeamsIdentifier getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(TeamsIdentifier transformerId)
	{
		this.transformerId = transformerId;
	}

	public TeamsNumberIdentifier getLegacyTransformerId()
	{
		return legacyTransformerId;
	}

	public void setLegacyTransformerId(TeamsNumberIdentifier legacyTransformerId)
	{
		this.legacyTransformerId = legacyTransformerId;
	}

	public TeamsNumberIdentifier getTransformerArgumentId()
	{
		return transformerArgumentId;
	}

	public void setTransformerArgumentId(TeamsNumberIdentifier transformerArgumentId)
	{
		this.transformerArgumentId = transformerArgumentId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}

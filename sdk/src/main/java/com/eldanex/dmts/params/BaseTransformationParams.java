package com.eldanex.dmts.params;

import java.io.Serializable;

/**
 * One operation of a DMTS job: its type (see TransformationType) and the tag its results come back under.
 */
public class BaseTransformationParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	private String tag;

	public BaseTransformationParams()
	{
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}
}

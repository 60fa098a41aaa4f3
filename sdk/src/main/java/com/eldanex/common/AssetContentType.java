package com.eldanex.common;

import java.io.Serializable;

/**
 * An asset content type (e.g. BITMAP, VIDEO): its code, which identifies it, a name and a description.
 */
public class AssetContentType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String description;

	public AssetContentType()
	{
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return "AssetContentType[" + code + ", " + name + "]";
	}
}

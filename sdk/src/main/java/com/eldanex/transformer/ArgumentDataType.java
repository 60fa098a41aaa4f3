package com.eldanex.transformer;

import java.io.Serializable;

/**
 * The data type of a transformer argument's value (a row of the argument data type table).
 */
public class ArgumentDataType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public ArgumentDataType()
	{
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}

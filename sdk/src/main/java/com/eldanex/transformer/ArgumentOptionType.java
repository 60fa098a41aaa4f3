package com.eldanex.transformer;

import java.io.Serializable;

/**
 * How a transformer argument's value is chosen (free text, a list of values, ...): a row of the option type table.
 */
public class ArgumentOptionType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public ArgumentOptionType()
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

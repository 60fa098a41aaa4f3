package com.eldanex.transformer;

import java.io.Serializable;

/**
 * How a transformer argument is shown to users (EDITABLE, VIEWABLE, HIDDEN, ...): a row of the display table.
 */
public class ArgumentDisplay implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public ArgumentDisplay()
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

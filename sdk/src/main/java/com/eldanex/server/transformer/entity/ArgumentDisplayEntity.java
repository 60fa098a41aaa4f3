package com.eldanex.server.transformer.entity;

import com.eldanex.transformer.ArgumentDisplay;

/**
 * The stored form of a transformer argument display (how it is shown): its id and name.
 */
public class ArgumentDisplayEntity
{
	private Long id;
	private String name;

	public ArgumentDisplayEntity()
	{
	}

	/**
	 * @return the display (how it is shown) as the transformer service gives it out
	 */
	public ArgumentDisplay getArgumentDisplay()
	{
		ArgumentDisplay result = new ArgumentDisplay();
		result.setId(id);
		result.setName(name);
		return result;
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
}

package com.eldanex.server.transformer.entity;

import com.eldanex.transformer.ArgumentOptionType;

/**
 * The stored form of a transformer argument option type (how its values are chosen): its id and name.
 */
public class ArgumentOptionTypeEntity
{
	private Long id;
	private String name;

	public ArgumentOptionTypeEntity()
	{
	}

	/**
	 * @return the option type (how its values are chosen) as the transformer service gives it out
	 */
	public ArgumentOptionType getArgumentOptionType()
	{
		ArgumentOptionType result = new ArgumentOptionType();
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

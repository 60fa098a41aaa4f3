package com.eldanex.server.transformer.entity;

import com.eldanex.transformer.ArgumentDataType;

/**
 * The stored form of a transformer argument data type: its id and name.
 */
public class ArgumentDataTypeEntity
{
	private Long id;
	private String name;

	public ArgumentDataTypeEntity()
	{
	}

	/**
	 * @return the data type as the transformer service gives it out
	 */
	public ArgumentDataType getAttributeDataType()
	{
		ArgumentDataType result = new ArgumentDataType();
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

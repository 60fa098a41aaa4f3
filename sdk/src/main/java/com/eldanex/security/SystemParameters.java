/*
 * Holds one system parameter as three mutable strings (category, name and value), which the
 * setters fill one at a time after the empty constructor; nothing checks or converts the value.
 */
package com.eldanex.security;

import java.io.Serializable;

/**
 * A system parameter: a named value in a category.
 */
public class SystemParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String category;
	private String name;
	private String value;

	/**
	 * Every field stays null until its own setter runs.
	 */
	public SystemParameters()
	{
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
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

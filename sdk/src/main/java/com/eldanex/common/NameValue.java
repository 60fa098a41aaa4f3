package com.eldanex.common;

import java.io.Serializable;

/**
 * A name and a value (kept as a string), e.g. one data item of an event; for an edit, also the value before it.
 */
public class NameValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String oldValue;

	public NameValue()
	{
	}

	/**
	 * A pair whose value is the string form of the given value (null stays null).
	 */
	public NameValue(String name, Object value)
	{
		this.name = name;
		this.value = value == null ? null : String.valueOf(value);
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

	/**
	 * @return the value before an edit (null when the item records no edit)
	 */
	public String getOldValue()
	{
		return oldValue;
	}

	public void setOldValue(String oldValue)
	{
		this.oldValue = oldValue;
	}

	@Override
	public String toString()
	{
		return name + "=" + value;
	}
}

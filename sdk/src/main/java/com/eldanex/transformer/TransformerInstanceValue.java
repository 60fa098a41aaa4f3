/*
 * Holds one entry of TransformerInstance's value list. Both fields are plain values set by the
 * constructor or the setters, with no checks.
 */
package com.eldanex.transformer;

import java.io.Serializable;

/**
 * The value a transformer instance gives to one argument (by argument number).
 */
public class TransformerInstanceValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it may be null; TransformerInstanceValueComparator sorts such entries after every
	 * numbered one.
	 */
	private Integer argumentNumber;
	private String value;

	public TransformerInstanceValue()
	{
	}

	public TransformerInstanceValue(Integer argumentNumber, String value)
	{
		this.argumentNumber = argumentNumber;
		this.value = value;
	}

	public Integer getArgumentNumber()
	{
		return argumentNumber;
	}

	public void setArgumentNumber(Integer argumentNumber)
	{
		this.argumentNumber = argumentNumber;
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

/*
 * Serializable holder for one department, with code, name and sequence all null until their
 * setters are called.
 */
package com.eldanex.user;

import java.io.Serializable;

/**
 * A department users can belong to: code, name and display order.
 */
public class UserDepartment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private Integer sequence;

	public UserDepartment()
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

	/**
	 * Sequence is a boxed Integer, so it may be null; unboxing it for ordering without a check
	 * throws NullPointerException.
	 */
	public Integer getSequence()
	{
		return sequence;
	}

	public void setSequence(Integer sequence)
	{
		this.sequence = sequence;
	}
}

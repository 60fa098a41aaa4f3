package com.eldanex.creativereview;

import java.io.Serializable;

/**
 * A creative review mode: its id and display name.
 */
public class ReviewMode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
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

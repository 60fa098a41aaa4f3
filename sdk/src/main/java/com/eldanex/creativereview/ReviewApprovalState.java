package com.eldanex.creativereview;

import java.io.Serializable;

/**
 * An asset approval state in a creative review: its id and display name.
 */
public class ReviewApprovalState implements Serializable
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

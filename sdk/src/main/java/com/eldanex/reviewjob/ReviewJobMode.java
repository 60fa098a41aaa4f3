package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * A review job mode (strict or proxy review): its id and display name.
 */
public class ReviewJobMode implements Serializable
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

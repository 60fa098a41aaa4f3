package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * A review job task status (1000 draft ... 1004 declined): its id and display name.
 */
public class ReviewJobTaskStatus implements Serializable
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

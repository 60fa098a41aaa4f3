package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * The status of one assignee's part in a review job task: its id and display name.
 */
public class ReviewJobTaskUserStatus implements Serializable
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

/*
 * Holds a job status id with its display name, as returned by getAllReviewJobStatuses.
 */
package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * A review job status: its id and display name.
 */
public class ReviewJobStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * equals is not overridden, so two instances with the same id are still distinct objects;
	 * compare getId values instead.
	 */
	private Integer id;
	private String name;

	public ReviewJobStatus()
	{
	}

	public ReviewJobStatus(Integer id, String name)
	{
		this.id = id;
		this.name = name;
	}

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

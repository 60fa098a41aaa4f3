package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * An asset approval state (10 approved, 30 rejected, ...): its id and display name.
 */
public class ReviewJobAssetApprovalState implements Serializable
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

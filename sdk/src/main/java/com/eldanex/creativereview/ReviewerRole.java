package com.eldanex.creativereview;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * A reviewer role in a creative review: its id and display name.
 */
public class ReviewerRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;

	public ReviewerRole()
	{
	}

	public ReviewerRole(int roleId, String name)
	{
		this.id = new TeamsNumberIdentifier((long) roleId);
		this.name = name;
	}

	/**
	 * @return the role id as an Integer, or null when there is none
	 */
	public Integer getRoleIdAsInteger()
	{
		return id == null || id.getTeamsNumberId() == null ? null : Integer.valueOf(id.getTeamsNumberId().intValue());
	}

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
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

package com.eldanex.user.preference;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;

/**
 * A group of user preferences (a page of the preference settings): its id and name.
 */
public class UserPreferenceGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;

	public UserPreferenceGroup()
	{
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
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

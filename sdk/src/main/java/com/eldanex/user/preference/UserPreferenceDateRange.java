package com.eldanex.user.preference;

import java.io.Serializable;

/**
 * A date range a user can choose in preferences: its id and range.
 */
public class UserPreferenceDateRange implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private int range;

	public UserPreferenceDateRange()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getRange()
	{
		return range;
	}

	public void setRange(int range)
	{
		this.range = range;
	}
}

package com.eldanex.user;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The identifier of a TEAMS user (the user id string).
 */
public class UserIdentifier extends TeamsIdentifier
{
	private static final long serialVersionUID = 1L;

	public UserIdentifier()
	{
	}

	public UserIdentifier(String userId)
	{
		super(userId);
	}

	/**
	 * @return the user id string
	 */
	public String getId()
	{
		return asString();
	}
}

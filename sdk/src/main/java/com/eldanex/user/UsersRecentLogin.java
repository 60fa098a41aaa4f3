/*
 * Serializable pair of a user identifier and the Date of that user's latest login, both null until
 * set.
 */
package com.eldanex.user;

import java.io.Serializable;
import java.util.Date;

/**
 * The time of a user's most recent login.
 */
public class UsersRecentLogin implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	private Date currentLoginTime;

	public UsersRecentLogin()
	{
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	/**
	 * Returns the stored Date itself, so changing it alters this record.
	 */
	public Date getCurrentLoginTime()
	{
		return currentLoginTime;
	}

	public void setCurrentLoginTime(Date currentLoginTime)
	{
		this.currentLoginTime = currentLoginTime;
	}
}

package com.eldanex.security;

import java.io.Serializable;

/**
 * The membership of a user in a user group, and whether the user administers the group.
 */
public class UserGroupUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private Long userGroupId;
	private boolean administrator;

	public UserGroupUser()
	{
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public void setAdministrator(boolean administrator)
	{
		this.administrator = administrator;
	}

	/**
	 * @return true when the user administers the group
	 */
	public boolean getAdministrator()
	{
		return administrator;
	}

}

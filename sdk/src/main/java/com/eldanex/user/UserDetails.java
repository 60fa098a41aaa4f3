/*
 * Serializable value object filled and read only through its setters and getters; every reference
 * field stays null until set.
 */
package com.eldanex.user;

import com.eldanex.security.UserGroup;
import java.io.Serializable;

/**
 * The details of a user as the user services pass them: ids, names, e-mail, role and groups.
 */
public class UserDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	private String loginName;
	private String name;
	private String firstName;
	private String lastName;
	private String emailAddress;
	/**
	 * A primitive long, unlike the other fields, so a role that was never set reads as 0 rather
	 * than null.
	 */
	private long roleId;
	private UserGroup[] userGroupArray;

	public UserDetails()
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

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public long getRoleId()
	{
		return roleId;
	}

	public void setRoleId(long roleId)
	{
		this.roleId = roleId;
	}

	/**
	 * Returns the stored array itself, not a copy, so changing its elements changes this object's
	 * groups; it is null until setUserGroupArray is called.
	 */
	public UserGroup[] getUserGroupArray()
	{
		return userGroupArray;
	}

	/**
	 * Keeps the caller's array reference, so later changes the caller makes to it show here too.
	 */
	public void setUserGroupArray(UserGroup[] userGroupArray)
	{
		this.userGroupArray = userGroupArray;
	}
}

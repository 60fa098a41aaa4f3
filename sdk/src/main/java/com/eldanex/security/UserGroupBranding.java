/*
 * Pairs a user group id with a branding id. Both are either passed to the two-argument constructor
 * or set one at a time after the empty one, and neither value is checked.
 */
package com.eldanex.security;

import java.io.Serializable;

/**
 * The branding assigned to a user group.
 */
public class UserGroupBranding implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so it reads as null when the no-argument constructor is used and no setter has
	 * run.
	 */
	private Long userGroupId;
	private String brandingId;

	public UserGroupBranding()
	{
	}

	public UserGroupBranding(Long userGroupId, String brandingId)
	{
		this.userGroupId = userGroupId;
		this.brandingId = brandingId;
	}

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public String getBrandingId()
	{
		return brandingId;
	}

	public void setBrandingId(String brandingId)
	{
		this.brandingId = brandingId;
	}
}

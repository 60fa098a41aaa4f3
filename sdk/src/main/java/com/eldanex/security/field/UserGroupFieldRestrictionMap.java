/*
 * Records one pairing of a user group id with a field restriction id as two boxed Long values.
 * They are given to the constructor or set afterwards, and either may be null.
 */
package com.eldanex.security.field;

import java.io.Serializable;

/**
 * The assignment of a field restriction to a user group.
 */
public class UserGroupFieldRestrictionMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both ids are plain Long values, not the TeamsNumberIdentifier type that FieldRestriction
	 * uses for its own id.
	 */
	private Long userGroupId;
	private Long restrictionId;

	public UserGroupFieldRestrictionMap()
	{
	}

	public UserGroupFieldRestrictionMap(Long userGroupId, Long restrictionId)
	{
		this.userGroupId = userGroupId;
		this.restrictionId = restrictionId;
	}

	public Long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public Long getRestrictionId()
	{
		return restrictionId;
	}

	public void setRestrictionId(Long restrictionId)
	{
		this.restrictionId = restrictionId;
	}
}

/*
 * Wraps a UserPreferenceGroup as a storable entity. Every id and name accessor reads or writes the
 * wrapped object, and the entity id is the group id.
 */
package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreferenceGroup;

/**
 * Persistent form of a preference group (table PREFERENCE_GROUPS): its id and name.
 */
public class UserPreferenceGroupEntity implements TeamsEntity
{
	private UserPreferenceGroup userPreferenceGroup;

	public UserPreferenceGroupEntity()
	{
		// An empty group is created up front so the delegating accessors have an object to work on
		// before anything is set.
		this.userPreferenceGroup = new UserPreferenceGroup();
	}

	public TeamsIdentifier getEntityId()
	{
		return getGroupId();
	}

	public TeamsIdentifier getGroupId()
	{
		return userPreferenceGroup.getId();
	}

	public void setGroupId(TeamsIdentifier groupId)
	{
		userPreferenceGroup.setId(groupId);
	}

	public UserPreferenceGroup getUserPreferenceGroup()
	{
		return userPreferenceGroup;
	}

	public void setUserPreferenceGroup(UserPreferenceGroup userPreferenceGroup)
	{
		// A null argument is replaced with an empty group, so the wrapped object is never null.
		this.userPreferenceGroup = userPreferenceGroup == null ? new UserPreferenceGroup() : userPreferenceGroup;
	}

	public String getName()
	{
		return userPreferenceGroup.getName();
	}

	public void setName(String name)
	{
		userPreferenceGroup.setName(name);
	}
}

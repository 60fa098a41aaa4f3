/*
 * Maps a preference definition onto flat properties by delegating id, name, object-view flag and
 * type id to one wrapped UserPreference, while the group id is kept in a field of its own. The
 * wrapped preference is never null: the constructor creates one and setUserPreference swaps a null
 * argument for a new one. Setting a type id creates the preference's type object on demand.
 */
package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreference;
import com.eldanex.user.preference.UserPreferenceType;

/**
 * Persistent form of a preference definition (table PREFERENCES): its id, name, group, type and
 * whether it is an object view preference.
 */
public class UserPreferenceEntity implements TeamsEntity
{
	private UserPreference userPreference;
	private String groupId;

	public UserPreferenceEntity()
	{
		this.userPreference = new UserPreference();
	}

	public TeamsIdentifier getEntityId()
	{
		// The entity id is the preference id itself, so the two never differ.
		return getPrefId();
	}

	public TeamsIdentifier getPrefId()
	{
		return userPreference.getId();
	}

	public void setPrefId(TeamsIdentifier prefId)
	{
		userPreference.setId(prefId);
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	/** The id of the preference's type (PREFERENCE_TYPES), or null when it has none. */
	public TeamsIdentifier getTypeId()
	{
		UserPreferenceType type = userPreference.getType();
		return type == null ? null : type.getTypeId();
	}

	public void setTypeId(TeamsIdentifier typeId)
	{
		// A null type id drops the whole type object, not only its id.
		if (typeId == null)
		{
			userPreference.setType(null);
			return;
		}
		UserPreferenceType type = userPreference.getType();
		// The type is created only when missing; an existing type keeps its other data and gets
		// just the new id.
		if (type == null)
		{
			type = new UserPreferenceType();
			userPreference.setType(type);
		}
		type.setTypeId(typeId);
	}

	public UserPreference getUserPreference()
	{
		return userPreference;
	}

	public void setUserPreference(UserPreference userPreference)
	{
		this.userPreference = userPreference == null ? new UserPreference() : userPreference;
	}

	public String getName()
	{
		return userPreference.getName();
	}

	public void setName(String name)
	{
		userPreference.setName(name);
	}

	public boolean isObjectView()
	{
		return userPreference.isObjectView();
	}

	public void setObjectView(boolean objectView)
	{
		userPreference.setObjectView(objectView);
	}
}

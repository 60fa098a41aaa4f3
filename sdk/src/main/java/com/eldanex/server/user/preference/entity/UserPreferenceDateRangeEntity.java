/*
 * Maps a preference date range onto flat id and range properties by delegating each to one wrapped
 * UserPreferenceDateRange. That object is never null: the constructor creates one and the setter
 * replaces a null argument with a new empty range.
 */
package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreferenceDateRange;

/**
 * Persistent form of a date range offered in the preferences (table PREFERENCE_DATE_RANGES): its
 * id and range.
 */
public class UserPreferenceDateRangeEntity implements TeamsEntity
{
	private UserPreferenceDateRange userPreferenceDateRange;

	public UserPreferenceDateRangeEntity()
	{
		this.userPreferenceDateRange = new UserPreferenceDateRange();
	}

	public TeamsIdentifier getEntityId()
	{
		String id = userPreferenceDateRange.getId();
		// A null id gives a null entity id, not an identifier wrapped around null.
		return id == null ? null : new TeamsIdentifier(id);
	}

	public UserPreferenceDateRange getUserPreferenceDateRange()
	{
		return userPreferenceDateRange;
	}

	public void setUserPreferenceDateRange(UserPreferenceDateRange userPreferenceDateRange)
	{
		// Later setId and setRange calls write into the given object itself, not into a copy.
		this.userPreferenceDateRange = userPreferenceDateRange == null ? new UserPreferenceDateRange() : userPreferenceDateRange;
	}

	public String getId()
	{
		return userPreferenceDateRange.getId();
	}

	public void setId(String id)
	{
		userPreferenceDateRange.setId(id);
	}

	public int getRange()
	{
		return userPreferenceDateRange.getRange();
	}

	public void setRange(int range)
	{
		userPreferenceDateRange.setRange(range);
	}
}

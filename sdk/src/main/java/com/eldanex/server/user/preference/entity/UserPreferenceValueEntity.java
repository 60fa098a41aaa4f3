package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * Persistent form of one value a user has set for a preference (table USER_PREFERENCE_VALUES):
 * the preference id, the user id and the value.
 */
public class UserPreferenceValueEntity implements TeamsEntity, Serializable
{
	private TeamsIdentifier prefId;
	private String userId;
	private UserPreferenceValue userPreferenceValue;

	public UserPreferenceValueEntity()
	{
		this.userPreferenceValue = new UserPreferenceValue();
	}

	public UserPreferenceValueEntity(TeamsIdentifier prefId, String userId, UserPreferenceValue value)
	{
		this.prefId = prefId;
		this.userId = userId;
		this.userPreferenceValue = value == null ? new UserPreferenceValue() : value;
	}

	public TeamsIdentifier getEntityId()
	{
		return prefId;
	}

	public TeamsIdentifier getPrefId()
	{
		return prefId;
	}

	public void setPrefId(TeamsIdentifier prefId)
	{
		this.prefId = prefId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public UserPreferenceValue getUserPreferenceValue()
	{
		return userPreferenceValue;
	}

	public void setUserPreferenceValue(UserPreferenceValue userPreferenceValue)
	{
		this.userPreferenceValue = userPreferenceValue == null ? new UserPreferenceValue() : userPreferenceValue;
	}

	/** Identity is the pair (preference id, user id), the table's key. */
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof UserPreferenceValueEntity))
		{
			return false;
		}
		UserPreferenceValueEntity other = (UserPreferenceValueEntity) o;
		return Objects.equals(prefId, other.prefId) && Objects.equals(userId, other.userId);
	}

	public int hashCode()
	{
		return Objects.hash(prefId, userId);
	}

	/** The value text (column VALUE). */
	public String getValue()
	{
		return userPreferenceValue.getValue();
	}

	public void setValue(String value)
	{
		userPreferenceValue.setValue(value);
	}
}

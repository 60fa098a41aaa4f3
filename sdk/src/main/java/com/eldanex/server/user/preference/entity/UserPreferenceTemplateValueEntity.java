package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreferenceValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * Persistent form of the value a preference template gives a preference (table
 * PREFERENCE_TEMPLATE_VALUES): the template id, the preference id and the value; users of the
 * template fall back to it while they have no value of their own.
 */
public class UserPreferenceTemplateValueEntity implements TeamsEntity, Serializable
{
	private Long templateId;
	private TeamsIdentifier prefId;
	private UserPreferenceValue userPreferenceValue;

	public UserPreferenceTemplateValueEntity()
	{
		this.userPreferenceValue = new UserPreferenceValue();
	}

	public UserPreferenceTemplateValueEntity(TeamsNumberIdentifier templateId, TeamsIdentifier prefId, UserPreferenceValue value)
	{
		this.templateId = templateId == null ? null : templateId.getTeamsNumberId();
		this.prefId = prefId;
		this.userPreferenceValue = value == null ? new UserPreferenceValue() : value;
	}

	public TeamsIdentifier getEntityId()
	{
		return prefId;
	}

	public Long getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(Long templateId)
	{
		this.templateId = templateId;
	}

	public TeamsIdentifier getPrefId()
	{
		return prefId;
	}

	public void setPrefId(TeamsIdentifier prefId)
	{
		this.prefId = prefId;
	}

	public UserPreferenceValue getUserPreferenceValue()
	{
		return userPreferenceValue;
	}

	public void setUserPreferenceValue(UserPreferenceValue userPreferenceValue)
	{
		this.userPreferenceValue = userPreferenceValue == null ? new UserPreferenceValue() : userPreferenceValue;
	}

	/** Identity is the pair (template id, preference id), the table's key. */
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof UserPreferenceTemplateValueEntity))
		{
			return false;
		}
		UserPreferenceTemplateValueEntity other = (UserPreferenceTemplateValueEntity) o;
		return Objects.equals(templateId, other.templateId) && Objects.equals(prefId, other.prefId);
	}

	public int hashCode()
	{
		return Objects.hash(templateId, prefId);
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

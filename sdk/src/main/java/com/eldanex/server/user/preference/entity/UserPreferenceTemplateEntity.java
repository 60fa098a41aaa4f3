package com.eldanex.server.user.preference.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.preference.UserPreferenceTemplate;

/**
 * Persistent form of a {@link UserPreferenceTemplate} (table PREFERENCE_TEMPLATES): a named
 * set of preference values that users and user groups are given.
 */
public class UserPreferenceTemplateEntity implements TeamsEntity
{
	private UserPreferenceTemplate template;

	public UserPreferenceTemplateEntity()
	{
		this.template = new UserPreferenceTemplate();
	}

	public TeamsIdentifier getEntityId()
	{
		return template.getPrefTemplateId();
	}

	/** The template id as a number (the primary key). */
	public Long getId()
	{
		TeamsNumberIdentifier id = template.getPrefTemplateId();
		return id == null ? null : id.getTeamsNumberId();
	}

	public void setId(Long id)
	{
		template.setPrefTemplateId(id == null ? null : new TeamsNumberIdentifier(id));
	}

	public UserPreferenceTemplate getTemplate()
	{
		return template;
	}

	/**
	 * Replaces the template's values; it keeps this entity's id when the new one has none.
	 */
	public void setTemplate(UserPreferenceTemplate template)
	{
		Long id = getId();
		this.template = template;
		if (template.getPrefTemplateId() == null && id != null)
		{
			setId(id);
		}
	}
}

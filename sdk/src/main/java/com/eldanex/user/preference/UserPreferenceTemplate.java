/*
 * Serializable bean for a preference template that holds a numeric identifier, a name and a
 * description, with plain getters and setters and no checks.
 */
package com.eldanex.user.preference;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * A user preference template as users are given it: its id and name.
 */
public class UserPreferenceTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Uses TeamsNumberIdentifier, the same type as UserPreferenceConstants.DEFAULT_TEMPLATE_ID.
	 */
	private TeamsNumberIdentifier prefTemplateId;
	private String name;
	/**
	 * Free-text description, null until set.
	 */
	private String description;

	public UserPreferenceTemplate()
	{
	}

	public TeamsNumberIdentifier getPrefTemplateId()
	{
		return prefTemplateId;
	}

	public void setPrefTemplateId(TeamsNumberIdentifier prefTemplateId)
	{
		this.prefTemplateId = prefTemplateId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}

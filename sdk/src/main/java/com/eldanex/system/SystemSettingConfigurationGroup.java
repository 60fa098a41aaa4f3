/*
 * Holds one settings group as a plain serializable bean that SystemService adds, updates, lists
 * and fetches by id; no setter checks its value, so anything, null included, is stored as given.
 */
package com.eldanex.system;

import java.io.Serializable;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * A group of system setting components as the administration screens show them.
 */
public class SystemSettingConfigurationGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The same identifier type that addSystemSettingConfigurationGroup returns and that the by-id
	 * lookups and deletes take.
	 */
	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	/**
	 * A new group starts enabled and not read-only until the setters say otherwise.
	 */
	private boolean enabled = true;
	private boolean readOnly;

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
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

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
}

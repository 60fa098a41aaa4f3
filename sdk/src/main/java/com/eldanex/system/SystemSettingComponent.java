/*
 * Groups the system settings of one component as a serializable bean. It holds its own id, the id
 * of its settings group, the component and key strings, a description, enabled and read-only
 * flags, and the list of its SystemConfigurationData. Each field has a plain getter and setter
 * with no checks or derived values.
 */
package com.eldanex.system;

import java.io.Serializable;
import java.util.List;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * A component of system settings (component and key, e.g. COMMON / SERVER) within a settings
 * group, with its settings.
 */
public class SystemSettingComponent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private TeamsNumberIdentifier groupId;
	private String component;
	private String key;
	private String description;
	/**
	 * A new instance starts enabled and not read-only, which matches the defaults in
	 * SystemConfigurationData.
	 */
	private boolean enabled = true;
	private boolean readOnly;
	/**
	 * The list is null until it is set. The setter stores the caller's list itself, so later
	 * changes to that list show through the getter. Nothing here checks that each setting's
	 * componentId matches this id.
	 */
	private List<SystemConfigurationData> systemConfigurationDataList;

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public TeamsNumberIdentifier getGroupId()
	{
		return groupId;
	}

	public void setGroupId(TeamsNumberIdentifier groupId)
	{
		this.groupId = groupId;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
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

	public List<SystemConfigurationData> getSystemConfigurationDataList()
	{
		return systemConfigurationDataList;
	}

	public void setSystemConfigurationDataList(List<SystemConfigurationData> systemConfigurationDataList)
	{
		this.systemConfigurationDataList = systemConfigurationDataList;
	}
}

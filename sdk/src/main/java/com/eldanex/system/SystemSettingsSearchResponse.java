/*
 * Carries one search hit as a serializable bean of eight strings. SystemSettingsSearchResult
 * gathers a list of them, and SystemService.searchSystemSettings returns that result. No setter
 * checks or converts its value, and every field stays null until it is set.
 */
package com.eldanex.system;

import java.io.Serializable;

/**
 * One system setting found by a search: its group, component (with key), name, value and description.
 */
public class SystemSettingsSearchResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Ids are kept as strings here, while the group and component beans and the service calls use
	 * TeamsNumberIdentifier.
	 */
	private String groupId;
	private String groupName;
	private String componentId;
	private String componentName;
	private String keyName;
	private String name;
	/**
	 * The value is held only as text; the bean does no parsing of it.
	 */
	private String value;
	private String description;

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getComponentId()
	{
		return componentId;
	}

	public void setComponentId(String componentId)
	{
		this.componentId = componentId;
	}

	public String getComponentName()
	{
		return componentName;
	}

	public void setComponentName(String componentName)
	{
		this.componentName = componentName;
	}

	public String getKeyName()
	{
		return keyName;
	}

	public void setKeyName(String keyName)
	{
		this.keyName = keyName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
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

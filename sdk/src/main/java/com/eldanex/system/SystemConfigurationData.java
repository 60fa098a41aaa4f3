/*
 * Carries one system setting as a serializable bean. It holds the setting's own number id, the
 * number id of its component, a name, a value and a description. It also holds a PrefDataType and
 * four flags: enabled, public, cacheable and read-only. Each field has a plain getter and setter
 * with no checks. Only dataType and enabled have initial values.
 */
package com.eldanex.system;

import java.io.Serializable;

import com.eldanex.common.prefs.PrefDataType;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * One system setting as administered: its id, the id of its component (component and key), its
 * name, value, data type and description, and whether it is enabled, public (readable without a
 * session), cacheable and read-only (reserved).
 */
public class SystemConfigurationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	/**
	 * Only the component's id is kept here, not the component object itself.
	 */
	private TeamsNumberIdentifier componentId;
	private String name;
	/**
	 * The value is always kept as a String, whatever dataType says. Nothing here parses it or
	 * checks it against that type.
	 */
	private String value;
	private String description;
	/**
	 * A new instance starts as STRING and enabled, with the public, cacheable and read-only flags
	 * false.
	 */
	private PrefDataType dataType = PrefDataType.STRING;
	private boolean enabled = true;
	private boolean publicSystemConfiguration;
	private boolean cacheable;
	private boolean readOnly;

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public TeamsNumberIdentifier getComponentId()
	{
		return componentId;
	}

	public void setComponentId(TeamsNumberIdentifier componentId)
	{
		this.componentId = componentId;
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

	public PrefDataType getDataType()
	{
		return dataType;
	}

	public void setDataType(PrefDataType dataType)
	{
		this.dataType = dataType;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isPublicSystemConfiguration()
	{
		return publicSystemConfiguration;
	}

	public void setPublicSystemConfiguration(boolean publicSystemConfiguration)
	{
		this.publicSystemConfiguration = publicSystemConfiguration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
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

package com.eldanex.common.prefs;

/**
 * A setting: its id (component, key, name), value, data type, description, and whether it is
 * enabled, public (readable without a session) and cacheable.
 */
public class PrefData extends PrefDataId
{
	private static final long serialVersionUID = 1L;

	/** The data type of a setting's value. */
	public enum PrefDataType
	{
		STRING, INTEGER, BOOLEAN, DATE, FLOAT
	}

	private String value;
	private PrefDataType dataType = PrefDataType.STRING;
	private String description;
	private boolean enabled = true;
	private boolean publicSystemConfiguration;
	private boolean cacheable;

	public PrefData()
	{
	}

	public PrefData(String component, String key, String name)
	{
		super(component, key, name);
	}

	public PrefData(PrefDataId id)
	{
		super(id.getComponent(), id.getKey(), id.getName());
	}

	/**
	 * @return the id of this setting (a PrefDataId, equal to other ids of the same setting)
	 */
	public PrefDataId getPrefDataId()
	{
		return new PrefDataId(getComponent(), getKey(), getName());
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public PrefDataType getDataType()
	{
		return dataType;
	}

	public void setDataType(PrefDataType dataType)
	{
		this.dataType = dataType;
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

	public boolean isPublicSystemConfiguration()
	{
		return publicSystemConfiguration;
	}

	/**
	 * @return the same as {@link #isPublicSystemConfiguration()}
	 */
	public boolean getPublicSystemConfiguration()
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

	/**
	 * @return the same as {@link #isCacheable()}
	 */
	public boolean getCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	@Override
	public String toString()
	{
		return super.toString() + "=" + value + " (" + dataType + ")";
	}
}

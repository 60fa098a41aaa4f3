package com.eldanex.server.analytics.entity;

/**
 * Persistent form of one analytics reporting setting: a name (one of the AnalyticsConstants
 * configuration names) and its value as text.
 */
public class AnalyticsConfigurationDataEntity
{
	private String name;
	private String value;

	public AnalyticsConfigurationDataEntity()
	{
	}

	/** The setting's name. */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The setting's value as text. */
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}

package com.eldanex.reports;

import java.io.Serializable;

/**
 * A type of report: its name (Assets, AssetInspector, UserProfile, Dashboards, System, Usage) and the value shown for it.
 */
public class ReportType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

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
}

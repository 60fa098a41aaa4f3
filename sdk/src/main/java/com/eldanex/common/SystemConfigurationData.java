package com.eldanex.common;

import java.io.Serializable;

/**
 * One system setting of the older interfaces: component, section (key) and name, its value and
 * whether that is a string or a number.
 */
public class SystemConfigurationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Data type: the value is a string. */
	public static final String DATA_TYPE__STRING = "STRING";

	/** Data type: the value is a whole number (kept in its decimal form). */
	public static final String DATA_TYPE__NUMERIC = "NUMERIC";

	private String component;
	private String section;
	private String key;
	private String value;
	private String dataType = DATA_TYPE__STRING;

	public SystemConfigurationData(String component, String section, String key)
	{
		this.component = component;
		this.section = section;
		this.key = key;
	}

	public String getComponent()
	{
		return component;
	}

	public String getSection()
	{
		return section;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
}

package com.eldanex.report;

import java.io.Serializable;
import java.util.Map;

/**
 * One parameter of a report design: its name, type (date-time, string, integer...), default value and, for a list parameter, its choices (value to label).
 */
public class ReportParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String defaultValue;
	private Map<String, String> optionMap;
	private String parameter;
	private String type;

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public void setOptionMap(Map<String, String> optionMap)
	{
		this.optionMap = optionMap;
	}

	public String getParameter()
	{
		return parameter;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}

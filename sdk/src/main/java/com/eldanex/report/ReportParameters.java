package com.eldanex.report;

import java.io.Serializable;

/**
 * TODO
 */
public class ReportParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String defaultValue;
	private Object /*?*/ optionMap;
	private String parameter;
	private String type;

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public void setOptionMap(Object /*?*/ optionMap)
	{
		this.optionMap = optionMap;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}

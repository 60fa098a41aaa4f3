/*
 * Pairs a field id with a seed type string; the no-argument constructor leaves both null and the
 * two-argument one sets both.
 */
package com.eldanex.analytics;

import java.io.Serializable;

/**
 * A field or event to seed into analytics, and its type.
 */
public class AnalyticsSeedInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fieldId;
	private String type;

	public AnalyticsSeedInfo()
	{
	}

	/**
	 * Stores both arguments as given, without checks.
	 */
	public AnalyticsSeedInfo(String fieldId, String type)
	{
		this.fieldId = fieldId;
		this.type = type;
	}

	public String getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(String fieldId)
	{
		this.fieldId = fieldId;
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

/*
 * Serializable wrapper around one string preference value, built empty and filled through setValue
 * or given the value in its constructor.
 */
package com.eldanex.user.preference;

import java.io.Serializable;

/**
 * One value of a user preference.
 */
public class UserPreferenceValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String value;

	public UserPreferenceValue()
	{
	}

	public UserPreferenceValue(String value)
	{
		this.value = value;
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

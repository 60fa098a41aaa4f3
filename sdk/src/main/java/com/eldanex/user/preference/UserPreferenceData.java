/*
 * Recursive, serializable tree node for a preference value set: a type string, a list of string
 * values, and child nodes of the same class held in subPreferences.
 */
package com.eldanex.user.preference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A preference value set: its type, values and the preferences below it.
 */
public class UserPreferenceData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	/**
	 * Starts as an empty ArrayList so getValues on a new instance returns a list, not null;
	 * setValues replaces it with the caller's list, which may be null.
	 */
	private List<String> values = new ArrayList<String>();
	/**
	 * Unlike values, this starts null, so code walking the tree must check it before iterating.
	 */
	private List<UserPreferenceData> subPreferences;

	public UserPreferenceData()
	{
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public List<String> getValues()
	{
		return values;
	}

	public void setValues(List<String> values)
	{
		this.values = values;
	}

	public List<UserPreferenceData> getSubPreferences()
	{
		return subPreferences;
	}

	public void setSubPreferences(List<UserPreferenceData> subPreferences)
	{
		this.subPreferences = subPreferences;
	}
}

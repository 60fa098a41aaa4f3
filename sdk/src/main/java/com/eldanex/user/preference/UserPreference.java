/*
 * Serializable bean that pairs a preference's identifier and name with its full UserPreferenceType
 * object and an object-view flag; with only a no-argument constructor and plain accessors, every
 * field starts null or false until a setter runs.
 */
package com.eldanex.user.preference;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A user preference: its id, name, type, and whether it is shown per object (object view).
 */
public class UserPreference implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	/**
	 * Holds the whole type object, so the column name and validation query travel with the
	 * preference.
	 */
	private UserPreferenceType type;
	private boolean objectView;

	public UserPreference()
	{
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public UserPreferenceType getType()
	{
		return type;
	}

	public void setType(UserPreferenceType type)
	{
		this.type = type;
	}

	public boolean isObjectView()
	{
		return objectView;
	}

	public void setObjectView(boolean objectView)
	{
		this.objectView = objectView;
	}
}

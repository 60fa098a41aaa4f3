/*
 * Serializable bean naming one notification by identifier, display name and description, filled
 * through setters after the no-argument constructor. It defines no equality of its own, so two
 * instances with the same id are not equal.
 */
package com.eldanex.notifications;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A notification the system sends: its id, name and description.
 */
public class OtmmNotification implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;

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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}

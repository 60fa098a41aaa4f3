/*
 * Serializable bean for a user type, holding a numeric identifier, a name and a description with
 * plain getters and setters and no validation.
 */
package com.eldanex.usertype;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * A user type (internal, standard, registered consumer, ...).
 */
public class UserType implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A TeamsNumberIdentifier, while the UserTypeService lookups take the id as a plain Long.
	 */
	private TeamsNumberIdentifier id;
	private String name;
	private String description;

	public UserType()
	{
	}

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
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

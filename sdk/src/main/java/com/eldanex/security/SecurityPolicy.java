package com.eldanex.security;

import java.io.Serializable;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.TeamsUser;

/**
 * A security policy: a named set of permissions that user groups hold on the assets it is
 * assigned to, with its administrators, ownership and status.
 */
public class SecurityPolicy implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier id;
	private String name;
	private String description;
	private String ownershipType;
	private String status;
	private TeamsUser[] administrators;

	public SecurityPolicy()
	{
	}

	public SecurityPolicy(TeamsNumberIdentifier id)
	{
		this.id = id;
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

	public String getOwnershipType()
	{
		return ownershipType;
	}

	public void setOwnershipType(String ownershipType)
	{
		this.ownershipType = ownershipType;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public TeamsUser[] getAdministrators()
	{
		return administrators;
	}

	public void setAdministrators(TeamsUser[] administrators)
	{
		this.administrators = administrators;
	}

	/**
	 * Policies are equal when their ids are equal; policies without id only when they are the same object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof SecurityPolicy) || id == null)
		{
			return false;
		}
		return id.equalsId(((SecurityPolicy) obj).id);
	}

	@Override
	public int hashCode()
	{
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString()
	{
		return "SecurityPolicy[" + id + ", " + name + "]";
	}
}

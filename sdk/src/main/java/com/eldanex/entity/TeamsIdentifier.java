package com.eldanex.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The identifier of a TEAMS object (asset, container, field, model, ...): an id string. Two
 * identifiers are equal when their id strings are equal, whatever their identifier class.
 */
public class TeamsIdentifier implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private String id;

	public TeamsIdentifier()
	{
	}

	public TeamsIdentifier(String id)
	{
		this.id = id;
	}

	public TeamsIdentifier(TeamsIdentifier other)
	{
		this.id = other == null ? null : other.asString();
	}

	/**
	 * @return the id string
	 */
	public String asString()
	{
		return id;
	}

	/**
	 * @return the id string (the same as {@link #asString()})
	 */
	public String getId()
	{
		return asString();
	}

	/**
	 * @return the id string (the same as {@link #asString()})
	 */
	public String getTeamsId()
	{
		return asString();
	}

	public void setTeamsId(String id)
	{
		this.id = id;
	}

	/**
	 * @return true when the other identifier has the same id string
	 */
	public boolean equalsId(TeamsIdentifier other)
	{
		return other != null && (asString() == null ? other.asString() == null : asString().equals(other.asString()));
	}

	/**
	 * @return this identifier alone in a list
	 */
	public List<TeamsIdentifier> asTeamsIdList()
	{
		List<TeamsIdentifier> list = new ArrayList<TeamsIdentifier>(1);
		list.add(this);
		return list;
	}

	/**
	 * @return this identifier alone in an array
	 */
	public TeamsIdentifier[] asTeamsIdArray()
	{
		return new TeamsIdentifier[] { this };
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		return obj instanceof TeamsIdentifier && equalsId((TeamsIdentifier) obj);
	}

	@Override
	public int hashCode()
	{
		String s = asString();
		return s == null ? 0 : s.hashCode();
	}

	@Override
	public String toString()
	{
		return asString();
	}
}

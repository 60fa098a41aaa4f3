/*
 * Serializable pair of an entity id and a display name for one storage type; ContentManagerInfo
 * holds one, and ContentService lists them and fetches one by id.
 */
package com.eldanex.content;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A content storage type (e.g. online, nearline) of a content manager: its id and display name.
 */
public class ContentStorageType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier entityId;
	private String name;

	public ContentStorageType()
	{
	}

	public ContentStorageType(TeamsIdentifier entityId, String name)
	{
		this.entityId = entityId;
		this.name = name;
	}

	public TeamsIdentifier getEntityId()
	{
		return entityId;
	}

	public void setEntityId(TeamsIdentifier entityId)
	{
		this.entityId = entityId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// Prints both fields in brackets, with a null field shown as the text null.
		return "ContentStorageType[" + entityId + ", " + name + "]";
	}
}

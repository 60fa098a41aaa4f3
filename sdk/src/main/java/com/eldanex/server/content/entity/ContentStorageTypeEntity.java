package com.eldanex.server.content.entity;

import com.eldanex.content.ContentStorageType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Persistent content storage type: its id and name, given out as a {@link ContentStorageType}.
 */
public class ContentStorageTypeEntity implements TeamsEntity
{
	private TeamsIdentifier id;
	private String name;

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

	/**
	 * The client form of this storage type.
	 */
	public ContentStorageType getContentStorageType()
	{
		return new ContentStorageType(id, name);
	}

	@Override
	public TeamsIdentifier getEntityId()
	{
		return id;
	}
}

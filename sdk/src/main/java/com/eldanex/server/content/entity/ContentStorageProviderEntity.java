package com.eldanex.server.content.entity;

import com.eldanex.content.ContentStorageProvider;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Persistent content storage provider: its id and name, given out as a {@link ContentStorageProvider}.
 */
public class ContentStorageProviderEntity implements TeamsEntity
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
	 * The client form of this storage provider.
	 */
	public ContentStorageProvider getContentStorageProvider()
	{
		return new ContentStorageProvider(id, name);
	}

	@Override
	public TeamsIdentifier getEntityId()
	{
		return id;
	}
}

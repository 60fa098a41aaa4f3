package com.eldanex.content;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A content storage provider (e.g. file system, Amazon S3) that a content manager uses: its id and display name.
 */
public class ContentStorageProvider implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier entityId;
	private String name;

	public ContentStorageProvider()
	{
	}

	public ContentStorageProvider(TeamsIdentifier entityId, String name)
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
		return "ContentStorageProvider[" + entityId + ", " + name + "]";
	}
}

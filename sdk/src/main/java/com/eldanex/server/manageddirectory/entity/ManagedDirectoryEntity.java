package com.eldanex.server.manageddirectory.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Hibernate entity of a managed directory: holds the ManagedDirectory (mapped as a component) and
 * its id as a string key.
 */
public class ManagedDirectoryEntity implements TeamsEntity
{
	private ManagedDirectory managedDirectory;
	private String id;

	public ManagedDirectoryEntity()
	{
	}

	public ManagedDirectory getManagedDirectory()
	{
		return managedDirectory;
	}

	public void setManagedDirectory(ManagedDirectory managedDirectory)
	{
		this.managedDirectory = managedDirectory;
	}

	public String getId()
	{
		return id;
	}

	/** Sets the key; a directory without an id takes it (the id that the save generated). */
	public void setId(String id)
	{
		this.id = id;
		if (id != null && managedDirectory != null && managedDirectory.getManagedDirectoryId() == null)
		{
			managedDirectory.setManagedDirectoryId(new TeamsIdentifier(id));
		}
	}

	/**
	 * The id of the wrapped directory, or null when none is set.
	 */
	@Override
	public TeamsIdentifier getEntityId()
	{
		return managedDirectory == null ? null : managedDirectory.getManagedDirectoryId();
	}

	/**
	 * Copies the wrapped directory's id into the string key (null when there is no directory or id).
	 */
	public void refreshEntityId()
	{
		TeamsIdentifier entityId = getEntityId();
		id = entityId == null ? null : entityId.asString();
	}
}

package com.eldanex.server.lock.entity;

import java.io.Serializable;

/**
 * The lock row of one lockable object (asset, container, ...): the object's id, its type and its
 * lock state (e.g. UNLOCKED).
 */
public class ObjectLockEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String objectId;
	private String objectType;
	private String lockState;

	public ObjectLockEntity()
	{
	}

	public ObjectLockEntity(String objectId, String objectType, String lockState)
	{
		this.objectId = objectId;
		this.objectType = objectType;
		this.lockState = lockState;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public String getLockState()
	{
		return lockState;
	}

	public void setLockState(String lockState)
	{
		this.lockState = lockState;
	}
}

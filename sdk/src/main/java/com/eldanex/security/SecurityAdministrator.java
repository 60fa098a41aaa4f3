package com.eldanex.security;

import java.io.Serializable;

/**
 * An administrator of a user group or security policy (the entity), by user id.
 */
public class SecurityAdministrator implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private String entityId;
	private String entityType;

	public SecurityAdministrator()
	{
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public void setEntityId(String entityId)
	{
		this.entityId = entityId;
	}

	public String getEntityType()
	{
		return entityType;
	}

	public void setEntityType(String entityType)
	{
		this.entityType = entityType;
	}
}

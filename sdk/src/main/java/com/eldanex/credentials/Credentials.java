/*
 * A mutable bean filled field by field through the no-argument constructor and get/set pairs.
 * Being Serializable lets it be passed through the remote CredentialService. No setter checks its
 * argument, so null values are stored unchanged.
 */
package com.eldanex.credentials;

import java.io.Serializable;

/**
 * Stored credentials for an outside service: id, description, user name, password and whether they belong to a collaboration tool.
 */
public class Credentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String description;
	private String username;
	private String password;
	/**
	 * Defaults to false until setCollabTool is called.
	 */
	private boolean collabTool;

	public Credentials()
	{
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isCollabTool()
	{
		return collabTool;
	}

	public void setCollabTool(boolean collabTool)
	{
		this.collabTool = collabTool;
	}
}

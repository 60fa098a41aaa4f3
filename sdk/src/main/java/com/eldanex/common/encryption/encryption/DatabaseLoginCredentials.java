package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The database user and password read from the encrypted login file.
 */
public class DatabaseLoginCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String password;

	public DatabaseLoginCredentials( String user, String password )
	{
		this.user = user;
		this.password = password;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}

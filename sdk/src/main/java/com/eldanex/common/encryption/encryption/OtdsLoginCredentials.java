/*
 * Holds an administrator user and password as an immutable serializable pair, set once in the
 * constructor and stored as given without any checks.
 */
package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The OTDS administrator login read from the encrypted OTDS_SEC_Srv.cfg file.
 */
public class OtdsLoginCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String password;

	public OtdsLoginCredentials( String user, String password )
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

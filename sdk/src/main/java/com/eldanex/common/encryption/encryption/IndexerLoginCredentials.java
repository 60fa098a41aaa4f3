package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The indexer's login to the server, read from the encrypted index_SEC.cfg file.
 */
public class IndexerLoginCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String password;

	public IndexerLoginCredentials(String user, String password)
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

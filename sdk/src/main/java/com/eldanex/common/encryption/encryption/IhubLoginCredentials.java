package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The analytics (iHub) server address and login read from the encrypted iHub_SEC.cfg file.
 */
public class IhubLoginCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String url;
	private final String user;
	private final String password;

	public IhubLoginCredentials( String url, String user, String password )
	{
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUsername()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}

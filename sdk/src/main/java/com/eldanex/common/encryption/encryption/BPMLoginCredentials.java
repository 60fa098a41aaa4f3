package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The BPM login read from the encrypted BPM_SEC file: login name, password and domain.
 */
public class BPMLoginCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String password;
	private final String domain;

	public BPMLoginCredentials( String user, String password, String domain )
	{
		this.user = user;
		this.password = password;
		this.domain = domain;
	}

	public String getLoginName()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getDomain()
	{
		return domain;
	}
}

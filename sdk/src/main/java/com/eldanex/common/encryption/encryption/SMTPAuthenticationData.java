/*
 * Pairs an SMTP user name with its password; both fields are final, so the constructor fixes them
 * for good and keeps null as given.
 */
package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The SMTP server login read from the encrypted SMTP_SEC_Srv.cfg file.
 */
public class SMTPAuthenticationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String password;

	public SMTPAuthenticationData( String user, String password )
	{
		this.user = user;
		this.password = password;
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

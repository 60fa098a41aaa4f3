package com.eldanex.common.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the mail session the SMTP login (user and password) when the mail server asks for one.
 */
public class SMTPAuthenticator extends Authenticator
{
	private final String username;
	private final String password;

	public SMTPAuthenticator(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(username, password);
	}
}

/*
 * An immutable serializable user and password pair that RabbitMQCredentialsReader builds from the
 * two trimmed lines of the decrypted credentials file.
 */
package com.eldanex.common.encryption.encryption;

import java.io.Serializable;

/**
 * The RabbitMQ server login, read from the encrypted RabbitMQ_SEC_Srv.cfg file.
 */
public class RabbitMQCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String user;
	private final String password;

	public RabbitMQCredentials(String user, String password)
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

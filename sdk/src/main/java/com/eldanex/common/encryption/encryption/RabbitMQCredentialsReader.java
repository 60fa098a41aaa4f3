package com.eldanex.common.encryption.encryption;

import java.io.IOException;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * Reads the RabbitMQ server login from the encrypted file RabbitMQ_SEC_Srv.cfg (read on every call).
 */
public class RabbitMQCredentialsReader
{
	public static final String CREDENTIALS_ID = "RabbitMQ_SEC_Srv";

	private RabbitMQCredentialsReader()
	{
	}

	public static RabbitMQCredentials getRabbitMQCredentials() throws EncryptionException, IOException
	{
		String[] login = CredentialsFile.read(CredentialsFile.fileOf(CREDENTIALS_ID));
		return new RabbitMQCredentials(login[0], login[1]);
	}
}

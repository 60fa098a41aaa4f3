package com.eldanex.common.encryption.encryption;

import java.io.FileNotFoundException;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * Writes the RabbitMQ server login to the encrypted file RabbitMQ_SEC_Srv.cfg that
 * {@link RabbitMQCredentialsReader} reads.
 */
public class RabbitMQCredentialsWriter
{
	private RabbitMQCredentialsWriter()
	{
	}

	public static void setRabbitMQCredentials(String username, String password) throws EncryptionException, FileNotFoundException
	{
		CredentialsFile.write(CredentialsFile.fileOf(RabbitMQCredentialsReader.CREDENTIALS_ID), username, password);
	}
}

package com.eldanex.common.encryption.encryption;

import java.io.FileNotFoundException;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * Writes the SMTP server login to the encrypted file SMTP_SEC_Srv.cfg that
 * {@link SMTPAuthenticationDataReader} reads.
 */
public class SMTPAuthenticationDataWriter
{
	public static final String CREDENTIALS_ID = "SMTP_SEC_Srv";

	/** Stores the login; the reader's cached copy is dropped so that the next read sees it. */
	public void setSMTPAuthenticationData(String username, String password) throws EncryptionException, FileNotFoundException
	{
		CredentialsFile.write(CredentialsFile.fileOf(CREDENTIALS_ID), username, password);
		SMTPAuthenticationDataReader.clearCachedData();
	}
}

package com.eldanex.common.encryption.encryption;

import java.io.FileNotFoundException;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * Writes the delivery service (AMD) login to the encrypted file AMD_SEC_Srv.cfg that the delivery
 * service notification reads.
 */
public class AMDLoginDataWriter
{
	public static final String CREDENTIALS_ID = "AMD_SEC_Srv";

	public void setAMDLoginCredentials(String username, String password) throws EncryptionException, FileNotFoundException
	{
		CredentialsFile.write(CredentialsFile.fileOf(CREDENTIALS_ID), username, password);
	}
}

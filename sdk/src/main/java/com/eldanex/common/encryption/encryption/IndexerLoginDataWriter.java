package com.eldanex.common.encryption.encryption;

import java.io.FileNotFoundException;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * Writes the indexer's login to the server to the encrypted file index_SEC.cfg that
 * {@link IndexerLoginDataReader} reads.
 */
public class IndexerLoginDataWriter
{
	public void setIndexerLoginCredentials(String username, String password) throws EncryptionException, FileNotFoundException
	{
		CredentialsFile.write(CredentialsFile.fileOf(IndexerLoginDataReader.CREDENTIALS_ID), username, password);
	}
}

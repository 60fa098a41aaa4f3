package com.eldanex.common.encryption.encryption;

import java.io.IOException;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * Reads the indexer's login to the server from the encrypted file index_SEC.cfg (read on every call).
 */
public class IndexerLoginDataReader
{
	public static final String CREDENTIALS_ID = "index_SEC";

	public IndexerLoginCredentials getIndexerLoginCredentials() throws EncryptionException, IOException
	{
		String[] login = CredentialsFile.read(CredentialsFile.fileOf(CREDENTIALS_ID));
		return new IndexerLoginCredentials(login[0], login[1]);
	}
}

package com.eldanex.common.encryption.key;

import java.util.Base64;

/**
 * Holds the key with which EncryptDecrypt encrypts and decrypts: a Java-serialized
 * javax.crypto.spec.SecretKeySpec (AES), kept here in Base64.
 */
public class EncryptDecryptKey
{
	private static final String KEY =
		"rO0ABXNyAB9qYXZheC5jcnlwdG8uc3BlYy5TZWNyZXRLZXlTcGVjW0cLZuIwYU0CAAJMAAlhbGdvcml0aG10ABJMamF2YS9sYW5nL1N0cmluZztbAANrZXl0AAJbQnhwdAADQUVTdXIAAltCrPMX+AYIVOACAAB4cAAAABB5zMrkEa7BK3AjgVGO+Mb6";

	private EncryptDecryptKey()
	{
	}

	/**
	 * @return the serialized key object
	 */
	public static byte[] getKeyBytes()
	{
		return Base64.getDecoder().decode( KEY );
	}
}

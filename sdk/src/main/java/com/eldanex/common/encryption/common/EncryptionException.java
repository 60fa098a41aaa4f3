package com.eldanex.common.encryption.common;

/**
 * Raised when a value or a file cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EncryptionException( String p_message )
	{
		super( p_message );
	}

	public EncryptionException( String p_message, Throwable p_cause )
	{
		super( p_message, p_cause );
	}
}

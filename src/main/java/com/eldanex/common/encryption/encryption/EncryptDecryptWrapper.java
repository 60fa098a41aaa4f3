package com.eldanex.common.encryption.encryption;

import com.eldanex.common.encryption.common.EncryptionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the wrapper for all the encryption and decryption functionality.
 *
 *
 */
public class EncryptDecryptWrapper
{
	private static final Log log = LogFactory.getLog(EncryptDecryptWrapper.class);

	public static String doEncryptDecrypt( String p_mode , String p_data ) throws EncryptionException
	{
		// Mode matching ignores case, so "E" and "Ef" are also accepted.
		if ( p_mode.equalsIgnoreCase("e") )
		{
			// use the string encryption feature of the EncryptionUtility
			// and return the encoded String to display...
			String encryptedArg = EncryptDecrypt.encryptString( p_data );
			// The encrypted value is written to the info log.
			log.info("Encrypted argument: " +encryptedArg );
			return encryptedArg;
		}
		else if ( p_mode.equalsIgnoreCase("d") )
		{
			// use the string decryption feature of the EncryptionUtility
			// and return the decoded String to display...
			String decryptedArg = EncryptDecrypt.decryptString( p_data );
			log.info("String has been decrypted");
			return decryptedArg;
		}
		else if ( p_mode.equalsIgnoreCase("ef") )
		{
			try
			{
				// use the file encryption feature. This will overwrite
				// the specified file...
				EncryptDecrypt.encryptFile( p_data );
				log.info("File has been encrypted");
				// File modes return null because the result goes back to the file, not to the
				// caller.
				return null;
			}
			catch( EncryptionException ee )
			{
				throw ee;
			}
		}
		else if ( p_mode.equalsIgnoreCase("df") )
		{
			try
			{
				// use the file decryption feature. This will overwrite
				// the specified file...
				EncryptDecrypt.decryptFile( p_data );
				log.info("File has been decrypted");
			}
			catch( EncryptionException ee )
			{
				throw ee;
			}
		}
		else
		{
			// Any other mode, including an empty string, is rejected. A null mode throws
			// NullPointerException at the first check.
			throw new EncryptionException("Invalid parameter specified [" +p_mode +"], must be one of 'e', 'd', 'ef', or 'df'");
		}

		return null;
	}

}

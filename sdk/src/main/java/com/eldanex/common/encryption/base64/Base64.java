/*
 * Converts bytes to and from standard Base64 text by handing the work to java.util.Base64.
 */
package com.eldanex.common.encryption.base64;

/**
 * Base64 conversion used by BASE64Encoder and BASE64Decoder.
 */
public class Base64
{
	private Base64()
	{
	}

	public static String encode( byte[] p_raw )
	{
		return java.util.Base64.getEncoder().encodeToString( p_raw );
	}

	/**
	 * Throws IllegalArgumentException when the text is not valid Base64.
	 */
	public static byte[] decode( String p_base64 )
	{
		return java.util.Base64.getDecoder().decode( p_base64 );
	}
}

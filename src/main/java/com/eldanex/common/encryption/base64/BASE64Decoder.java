package com.eldanex.common.encryption.base64;

/**
 * A Base64 decoder that delegates to the local Base64 implementation.
 *
 */

public class BASE64Decoder {

	/**
	 * Default Constructor
	 *
	 */
	public BASE64Decoder() {

	}

	//---------------------------------
	//  PUBLIC
	//---------------------------------

	/**
	 * Convert the supplied string to raw bytes.
	 * 
	 * @param p_base64 Base64 encoded string to be converted
	 * 
	 * @return raw byte array
	 */
	public byte[] decodeBuffer(String p_base64) {
		// No trimming or line-break handling happens here, so the input goes to Base64.decode
		// exactly as received.
		return Base64.decode(p_base64);
	}

}

package com.eldanex.common.encryption.base64;

/**
 * A Base64 encoder that delegates to the local Base64 implementation.
 *
 */

public class BASE64Encoder {

	/**
	 * Default Constructor
	 *
	 */
	public BASE64Encoder() {

	}

	//---------------------------------
	//  PUBLIC
	//---------------------------------

	/**
	 * Convert the supplied raw bytes to Base64 encoded string
	 *
	 * @param p_raw Data to be converted
	 *
	 * @return Base64 encoded string
	 */
	public String encode(byte[] p_raw) {
		// Output is whatever Base64.encode produces for the bytes; an empty array goes straight
		// through with no special case.
		return Base64.encode(p_raw);
	}

}

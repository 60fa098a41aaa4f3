package com.eldanex.server.utils.xmp;

/**
 * An exception encountered with an
 * XMPDocument object
 */
public class XMPDocumentException extends Exception {

	/**
	 * Only the message is kept; the underlying cause is not chained.
	 */
	public XMPDocumentException(String message) {
		super(message);
	}

}

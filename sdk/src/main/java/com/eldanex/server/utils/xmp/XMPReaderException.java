package com.eldanex.server.utils.xmp;

/**
 * Thrown when the XMP packet of a file cannot be read or processed.
 */
public class XMPReaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XMPReaderException(String message)
	{
		super(message);
	}
}

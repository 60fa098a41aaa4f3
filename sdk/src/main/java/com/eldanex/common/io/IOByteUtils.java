package com.eldanex.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte helpers for streams.
 */
public final class IOByteUtils
{
	private IOByteUtils()
	{
	}

	/**
	 * @return everything left in the stream (which stays open)
	 */
	public static byte[] extractBytesFromStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

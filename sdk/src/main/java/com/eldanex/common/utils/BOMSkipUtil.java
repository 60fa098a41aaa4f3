package com.eldanex.common.utils;

import java.io.IOException;
import java.io.InputStream;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Reads the byte order mark at the start of a stream: the encoding it names (null when there is
 * none) and how many bytes it takes, which the caller skips before reading the text.
 */
public class BOMSkipUtil
{
	private int unRead = 0;
	private String encoding = null;

	/**
	 * @return the length of the byte order mark found by {@link #init}, 0 when none
	 */
	public int getUnRead()
	{
		return unRead;
	}

	/**
	 * @return the encoding named by the byte order mark, null when none
	 */
	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Reads up to four bytes of the stream (which is left past them) and notes the byte order mark
	 * they start with.
	 *
	 * @throws BaseTeamsException if the stream cannot be read
	 */
	public void init(InputStream in) throws BaseTeamsException
	{
		byte[] bom = new byte[4];
		int n;
		try
		{
			n = 0;
			while (n < bom.length)
			{
				int r = in.read(bom, n, bom.length - n);
				if (r < 0)
				{
					break;
				}
				n += r;
			}
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.xml.asset.xml-io-error",
				"An error occurred while read bom characters from inputstream: " + e, e);
		}
		String enc = null;
		int length = 0;
		if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF)
		{
			enc = "UTF-8";
			length = 3;
		}
		else if (n >= 4 && bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF)
		{
			enc = "UTF-32BE";
			length = 4;
		}
		else if (n >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0x00 && bom[3] == 0x00)
		{
			enc = "UTF-32LE";
			length = 4;
		}
		else if (n >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF)
		{
			enc = "UTF-16BE";
			length = 2;
		}
		else if (n >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE)
		{
			enc = "UTF-16LE";
			length = 2;
		}
		encoding = enc;
		unRead = length;
	}
}

package com.eldanex.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A stream that computes the MD5 checksum of the bytes read through it.
 */
public class ChecksumInputStreamWrapper extends FilterInputStream
{
	private final MessageDigest md = ChecksumUtil.newMD5();
	private String checksum;

	public ChecksumInputStreamWrapper(InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		if (b != -1)
		{
			md.update((byte) b);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int n = super.read(buffer, offset, length);
		if (n > 0)
		{
			md.update(buffer, offset, n);
		}
		return n;
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	/**
	 * The MD5 checksum (hex) of the bytes read so far; once asked for, it stays fixed.
	 */
	public String getChecksum()
	{
		if (checksum == null)
		{
			checksum = ChecksumUtil.convertChecksumToString(md.digest());
		}
		return checksum;
	}
}

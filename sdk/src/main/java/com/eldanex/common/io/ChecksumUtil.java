package com.eldanex.common.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of files and streams, as lower-case hex strings.
 */
public final class ChecksumUtil
{
	private ChecksumUtil()
	{
	}

	/**
	 * The MD5 checksum of the file at the given path.
	 */
	public static String getMD5ChecksumAsString(String path) throws IOException
	{
		try (InputStream in = new BufferedInputStream(new FileInputStream(path)))
		{
			return getMD5ChecksumAsString(in);
		}
	}

	/**
	 * The MD5 checksum of what remains of the stream (read to its end, not closed).
	 */
	public static String getMD5ChecksumAsString(InputStream in) throws IOException
	{
		MessageDigest md = newMD5();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			md.update(buffer, 0, n);
		}
		return convertChecksumToString(md.digest());
	}

	/**
	 * The checksum bytes as a lower-case hex string.
	 */
	public static String convertChecksumToString(byte[] checksum)
	{
		StringBuilder sb = new StringBuilder(checksum.length * 2);
		for (byte b : checksum)
		{
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * A new MD5 digest.
	 */
	public static MessageDigest newMD5()
	{
		try
		{
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("MD5 is not available", e);
		}
	}
}

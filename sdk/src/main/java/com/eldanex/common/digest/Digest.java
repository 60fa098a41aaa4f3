package com.eldanex.common.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Message digests: unique ids (the digest of random bytes and the time) and digests of strings,
 * written as lower-case hex.
 */
public class Digest
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private Digest()
	{
	}

	/**
	 * @return the digest, by the given algorithm (e.g. "SHA"), of fresh random bytes and the current time
	 */
	public static byte[] generateUniqueDigest(String algorithm) throws TeamsDigestException
	{
		byte[] seed = new byte[32];
		RANDOM.nextBytes(seed);
		MessageDigest md = getMessageDigest(algorithm);
		md.update(seed);
		md.update(Long.toString(System.nanoTime()).getBytes(StandardCharsets.UTF_8));
		return md.digest();
	}

	/**
	 * @return the SHA digest of the string (UTF-8), as hex
	 */
	public static String makeStringDigest(String s) throws TeamsDigestException
	{
		MessageDigest md = getMessageDigest("SHA");
		return toString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return the bytes as lower-case hex
	 */
	public static String toString(byte[] digest)
	{
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest)
		{
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static MessageDigest getMessageDigest(String algorithm) throws TeamsDigestException
	{
		try
		{
			return MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new TeamsDigestException("Unknown digest algorithm " + algorithm, e);
		}
	}
}

package com.eldanex.common.digest;

/**
 * Thrown when a digest cannot be computed (e.g. an unknown algorithm).
 */
public class TeamsDigestException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TeamsDigestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

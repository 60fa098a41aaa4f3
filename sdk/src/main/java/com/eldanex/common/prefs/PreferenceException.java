package com.eldanex.common.prefs;

/**
 * Thrown when a setting that must exist has no value, or cannot be read.
 */
public class PreferenceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PreferenceException(String message)
	{
		super(message);
	}

	public PreferenceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

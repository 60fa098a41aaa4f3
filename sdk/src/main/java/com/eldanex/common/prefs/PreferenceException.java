package com.eldanex.common.prefs;

import evsara.common.common.TeamsException;

/**
 * Thrown when a setting that must exist has no value, or cannot be read.
 */
public class PreferenceException extends TeamsException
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

/*
 * A no-argument BaseTeamsException whose message id and debug text are always the two fixed
 * strings below.
 */
package com.eldanex.branding;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Thrown when NoBrandingExistsException.
 */
public class NoBrandingExistsException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public NoBrandingExistsException()
	{
		super("NoBrandingExists", "No branding exists");
	}
}

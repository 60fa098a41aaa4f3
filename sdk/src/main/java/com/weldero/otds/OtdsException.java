package com.weldero.otds;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Thrown when OtdsException.
 */
public class OtdsException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public OtdsException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

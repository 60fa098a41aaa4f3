package com.weldero.otds;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Thrown when InvalidTicketException.
 */
public class InvalidTicketException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public InvalidTicketException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

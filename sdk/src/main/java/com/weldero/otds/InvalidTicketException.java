package com.weldero.otds;

/**
 * Thrown when an OTDS ticket does not name a user (it was not validated, or is damaged).
 */
public class InvalidTicketException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidTicketException(String message)
	{
		super(message);
	}
}

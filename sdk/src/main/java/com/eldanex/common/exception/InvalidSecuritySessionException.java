package com.eldanex.common.exception;

/**
 * Thrown when a security session is not valid: unknown, expired, or altered on the client.
 */
public class InvalidSecuritySessionException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public InvalidSecuritySessionException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

package com.eldanex.common.exception;

/**
 * Thrown to a login while the server is locked (no logins permitted).
 */
public class ServerLockedException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public ServerLockedException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

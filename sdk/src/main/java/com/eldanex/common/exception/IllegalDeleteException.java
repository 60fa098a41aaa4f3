package com.eldanex.common.exception;

/**
 * Thrown when a delete is not allowed: a default object, or a user deleting himself.
 */
public class IllegalDeleteException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public IllegalDeleteException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

package com.eldanex.bpm;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * A failure of the business process server or of a request to it.
 */
public class EldanexBpmException extends BaseTeamsException
{

	private static final long serialVersionUID = 1L;

	public EldanexBpmException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}

	public EldanexBpmException(String messageId, String debugMessage, Throwable cause)
	{
		super(messageId, debugMessage, cause);
	}
}

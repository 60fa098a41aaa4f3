package com.eldanex.bpm;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The business process server refused the user's credentials.
 */
public class BpmAuthenticationException extends BaseTeamsException
{

	private static final long serialVersionUID = 1L;

	public BpmAuthenticationException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

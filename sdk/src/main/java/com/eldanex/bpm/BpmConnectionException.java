package com.eldanex.bpm;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The business process server cannot be reached.
 */
public class BpmConnectionException extends BaseTeamsException
{

	private static final long serialVersionUID = 1L;

	public BpmConnectionException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}
}

package com.eldanex.transfer;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Base exception of the file transfer schemes: a transfer could not be set up or run.
 */
public class TransferSchemeException extends BaseTeamsException
{
	private static final long serialVersionUID = 1L;

	public TransferSchemeException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}

	public TransferSchemeException(String messageId, String debugMessage, Throwable cause)
	{
		super(messageId, debugMessage, cause);
	}


}

package com.eldanex.transfer;


/**
 * A transfer scheme could not connect to its server.
 */
public class ConnectionFailedException extends TransferSchemeException
{
	private static final long serialVersionUID = 1L;

	public ConnectionFailedException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}


}

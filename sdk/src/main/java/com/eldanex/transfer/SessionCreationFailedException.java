package com.eldanex.transfer;


/**
 * A transfer scheme could not open a session on its server.
 */
public class SessionCreationFailedException extends TransferSchemeException
{
	private static final long serialVersionUID = 1L;

	public SessionCreationFailedException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}


}

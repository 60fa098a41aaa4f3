package com.eldanex.transfer;


/**
 * A transfer scheme was refused by its server for its credentials.
 */
public class TransferSchemeAuthenticationFailedException extends TransferSchemeException
{
	private static final long serialVersionUID = 1L;

	public TransferSchemeAuthenticationFailedException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}


}

package com.eldanex.transfer;


/**
 * A transfer scheme could not start a file transfer.
 */
public class StartTransferFailedException extends TransferSchemeException
{
	private static final long serialVersionUID = 1L;

	public StartTransferFailedException(String messageId, String debugMessage)
	{
		super(messageId, debugMessage);
	}


}

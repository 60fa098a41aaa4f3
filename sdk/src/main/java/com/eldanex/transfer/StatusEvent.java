package com.eldanex.transfer;

import java.io.Serializable;

/**
 * A change of the status of a transfer session, sent to its {@link TransferSchemeStatusListener}.
 */
public class StatusEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The states of a transfer; DONE and FAILED are final. */
	public static enum TRANSFER_STATUS { STARTED, IN_PROGRESS, DONE, FAILED }

	private String sessionId;
	private TRANSFER_STATUS transferStatus;
	private String message;

	public StatusEvent()
	{
	}

	public StatusEvent(String sessionId, TRANSFER_STATUS transferStatus, String message)
	{
		this.sessionId = sessionId;
		this.transferStatus = transferStatus;
		this.message = message;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public TRANSFER_STATUS getTransferStatus()
	{
		return transferStatus;
	}

	public void setTransferStatus(TRANSFER_STATUS transferStatus)
	{
		this.transferStatus = transferStatus;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Whether the status is final (DONE or FAILED).
	 */
	public boolean isFinal()
	{
		return transferStatus == TRANSFER_STATUS.DONE || transferStatus == TRANSFER_STATUS.FAILED;
	}
}

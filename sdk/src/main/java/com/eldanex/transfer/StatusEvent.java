package com.eldanex.transfer;

import java.io.Serializable;

/**
 * The status event of com.eldanex.transfer (the members its callers use).
 */
public class StatusEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String transferStatus;

	public String getTransferStatus()
	{
		return transferStatus;
	}

	public void setTransferStatus(String transferStatus)
	{
		this.transferStatus = transferStatus;
	}

	/** TRANSFER_STATUS values. */
	public static enum TRANSFER_STATUS { DONE, FAILED }

}

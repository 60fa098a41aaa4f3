package com.eldanex.transfer;

import java.io.Serializable;

/**
 * The transfer scheme manager of com.eldanex.transfer (the members its callers use).
 */
public class TransferSchemeManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String instance;

	public String getInstance()
	{
		return instance;
	}

	public void setInstance(String instance)
	{
		this.instance = instance;
	}

	public static final String IMPORT_FILE_TRANSFER_QUEUE_LOOKUP_STRING = "IMPORT_FILE_TRANSFER_QUEUE_LOOKUP_STRING";

}

package com.eldanex.transfer.server;

import com.eldanex.transfer.TransferSchemeCredentials;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The server transfer scheme of com.eldanex.transfer.server (the members its callers use).
 */
public class ServerTransferScheme implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TransferSchemeCredentials transferSchemeCredentials;
	private TransferSchemeListener transferSchemeStatusListener;
	private String schemeName;

	public TransferSchemeCredentials getTransferSchemeCredentials()
	{
		return transferSchemeCredentials;
	}

	public void setTransferSchemeCredentials(TransferSchemeCredentials transferSchemeCredentials)
	{
		this.transferSchemeCredentials = transferSchemeCredentials;
	}

	public TransferSchemeListener getTransferSchemeStatusListener()
	{
		return transferSchemeStatusListener;
	}

	public void setTransferSchemeStatusListener(TransferSchemeListener transferSchemeStatusListener)
	{
		this.transferSchemeStatusListener = transferSchemeStatusListener;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	public void setSchemeName(String schemeName)
	{
		this.schemeName = schemeName;
	}

	// TODO callers also use: method connect(); method createSession(Map<String,String>); method createSession(<null>); method addTransferSchemeFileItemList(List<TransferSchemeFileItem>,String); method startTransfer(String); method getTransferSchemeFileItems(String); method getStagedURLs(String); method disconnect(); method getTransferSchemeCredentials(String,String,String); method closeSession(String)
}

package com.eldanex.transfer.server;

import java.util.List;
import java.util.Map;

import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeStatusListener;

/**
 * The server side of a file transfer scheme other than HTTP (a plugin, e.g. an accelerated transfer
 * service): connect, open a session, add the files, start the transfer and follow its status through
 * the listener, then close the session and disconnect. {@link com.eldanex.transfer.TransferSchemeManager}
 * creates the scheme named in the settings.
 */
public abstract class ServerTransferScheme
{
	private TransferSchemeCredentials transferSchemeCredentials;
	private TransferSchemeStatusListener transferSchemeStatusListener;
	private String schemeName;

	public TransferSchemeCredentials getTransferSchemeCredentials()
	{
		return transferSchemeCredentials;
	}

	public void setTransferSchemeCredentials(TransferSchemeCredentials transferSchemeCredentials)
	{
		this.transferSchemeCredentials = transferSchemeCredentials;
	}

	public TransferSchemeStatusListener getTransferSchemeStatusListener()
	{
		return transferSchemeStatusListener;
	}

	public void setTransferSchemeStatusListener(TransferSchemeStatusListener transferSchemeStatusListener)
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

	/**
	 * Passes a status change to the listener, if one is set.
	 */
	protected void fireStatusUpdate(StatusEvent event)
	{
		TransferSchemeStatusListener listener = transferSchemeStatusListener;
		if (listener != null)
		{
			listener.statusUpdate(event);
		}
	}

	/**
	 * The credentials of the scheme for a user of this server (the scheme may map the user, or turn the
	 * single sign-on ticket into a token of its own).
	 */
	public abstract TransferSchemeCredentials getTransferSchemeCredentials(String userId, String domain, String ssoTicket)
			throws TransferSchemeException;

	/** Connects to the scheme's server with the credentials set. */
	public abstract void connect() throws ConnectionFailedException;

	/** Opens a transfer session (context data may be null) and gives its id. */
	public abstract String createSession(Map<String, String> contextData) throws SessionCreationFailedException;

	/** Adds files to the session. */
	public abstract void addTransferSchemeFileItemList(List<TransferSchemeFileItem> fileItems, String sessionId)
			throws TransferSchemeException;

	/** Starts the transfer of the session's files; the status arrives through the listener. */
	public abstract void startTransfer(String sessionId) throws StartTransferFailedException;

	/** The files of the session, with their ids on the scheme's side once transferred. */
	public abstract List<TransferSchemeFileItem> getTransferSchemeFileItems(String sessionId) throws TransferSchemeException;

	/** The URLs under which the session's files can be fetched from the scheme. */
	public abstract List<String> getStagedURLs(String sessionId) throws TransferSchemeException;

	/** Closes the session. */
	public abstract void closeSession(String sessionId) throws TransferSchemeException;

	/** Disconnects from the scheme's server. */
	public abstract void disconnect() throws TransferSchemeException;
}

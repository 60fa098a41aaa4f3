// Stand-in for the server class of an outside file transfer scheme (the plug-in named by setting TRANSFER/<scheme>/SERVER_CLASS, e.g. an accelerated transfer service, not on Maven Central): a plain URL fetch with the members the server calls.
package com.eldanex.transfer.server;

import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A transfer scheme whose file ids are URLs (file:, http:): a download copies the URL's content into the item's
 * local file; an upload copies the local file into a folder of the scheme's session (under java.io.tmpdir) and
 * gives it the copy's URL as its id. The transfer runs when it is started and ends DONE, or FAILED when a file
 * could not be copied. The user's own id, domain and ticket are the scheme's credentials.
 */
public class UrlServerTransferScheme extends ServerTransferScheme
{
	private static final Log log = LogFactory.getLog(UrlServerTransferScheme.class);

	private final Map<String, List<TransferSchemeFileItem>> sessions = new ConcurrentHashMap<String, List<TransferSchemeFileItem>>();

	@Override
	public TransferSchemeCredentials getTransferSchemeCredentials(String userId, String domain, String ssoTicket)
	{
		return new TransferSchemeCredentials(userId, domain, ssoTicket);
	}

	@Override
	public void connect() throws ConnectionFailedException
	{
		// each file is fetched from its own URL: there is no server to connect to
	}

	@Override
	public String createSession(Map<String, String> contextData) throws SessionCreationFailedException
	{
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, new ArrayList<TransferSchemeFileItem>());
		return sessionId;
	}

	@Override
	public void addTransferSchemeFileItemList(List<TransferSchemeFileItem> fileItems, String sessionId) throws TransferSchemeException
	{
		items(sessionId).addAll(fileItems);
	}

	@Override
	public void startTransfer(String sessionId) throws StartTransferFailedException
	{
		List<TransferSchemeFileItem> items = sessions.get(sessionId);
		if (items == null)
		{
			throw new StartTransferFailedException("message.error.transfer.no-session", "No transfer session " + sessionId);
		}
		fireStatusUpdate(new StatusEvent(sessionId, StatusEvent.TRANSFER_STATUS.STARTED, null));
		StatusEvent.TRANSFER_STATUS status = StatusEvent.TRANSFER_STATUS.DONE;
		String message = null;
		for (TransferSchemeFileItem item : items)
		{
			try
			{
				if (item.getTransferDirection() == TransferSchemeFileItem.TRANSFER_DIRECTION.UPLOAD)
				{
					File copy = new File(new File(System.getProperty("java.io.tmpdir"), getSchemeName() + "-" + sessionId), item.getSchemeFileName());
					copy.getParentFile().mkdirs();
					Files.copy(item.getLocalFile().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
					item.setSchemeFileId(copy.toURI().toString());
				}
				else
				{
					try (InputStream in = new URL(item.getSchemeFileId()).openStream())
					{
						Files.copy(in, item.getLocalFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				item.setTransferStatus(StatusEvent.TRANSFER_STATUS.DONE);
			}
			catch (Exception e)
			{
				log.warn("Transfer of " + item.getSchemeFileId() + " failed: " + e);
				item.setTransferStatus(StatusEvent.TRANSFER_STATUS.FAILED);
				status = StatusEvent.TRANSFER_STATUS.FAILED;
				message = String.valueOf(e);
			}
		}
		fireStatusUpdate(new StatusEvent(sessionId, status, message));
	}

	@Override
	public List<TransferSchemeFileItem> getTransferSchemeFileItems(String sessionId) throws TransferSchemeException
	{
		return items(sessionId);
	}

	@Override
	public List<String> getStagedURLs(String sessionId) throws TransferSchemeException
	{
		List<String> urls = new ArrayList<String>();
		for (TransferSchemeFileItem item : items(sessionId))
		{
			urls.add(item.getSchemeFileId());
		}
		return urls;
	}

	@Override
	public void closeSession(String sessionId) throws TransferSchemeException
	{
		sessions.remove(sessionId);
	}

	@Override
	public void disconnect() throws TransferSchemeException
	{
		sessions.clear();
	}

	private List<TransferSchemeFileItem> items(String sessionId) throws TransferSchemeException
	{
		List<TransferSchemeFileItem> items = sessions.get(sessionId);
		if (items == null)
		{
			throw new TransferSchemeException("message.error.transfer.no-session", "No transfer session " + sessionId);
		}
		return items;
	}
}

package com.eldanex.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.transfer.server.ServerTransferScheme;

/**
 * Knows the file transfer schemes of the installation: HTTP (built in, always first) and the
 * alternate schemes named in setting TRANSFER/CONFIG/ALTERNATE_SCHEMES (comma-separated), each
 * implemented by the {@link ServerTransferScheme} class in setting TRANSFER/&lt;scheme&gt;/SERVER_CLASS.
 */
public class TransferSchemeManager
{
	private static final Log log = LogFactory.getLog(TransferSchemeManager.class);

	/** The default scheme. */
	public static final String HTTP = "HTTP";

	/** JNDI name of the queue that import jobs to fetch through a transfer scheme are sent to. */
	public static final String IMPORT_FILE_TRANSFER_QUEUE_LOOKUP_STRING = "java:global/jms/eldanex/ImportJobFileTransferQueue";

	private static final TransferSchemeManager INSTANCE = new TransferSchemeManager();

	private TransferSchemeManager()
	{
	}

	public static TransferSchemeManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The scheme names: HTTP first, then the configured alternate schemes.
	 */
	public String[] getTransferSchemes()
	{
		List<String> schemes = new ArrayList<String>();
		schemes.add(HTTP);
		String alternates = Preferences.getPreference("TRANSFER", "CONFIG", "ALTERNATE_SCHEMES");
		if (alternates != null)
		{
			for (String name : alternates.split(","))
			{
				if (!name.trim().isEmpty() && !HTTP.equalsIgnoreCase(name.trim()))
				{
					schemes.add(name.trim());
				}
			}
		}
		return schemes.toArray(new String[schemes.size()]);
	}

	/**
	 * A new instance of the named scheme's server class, with its name set.
	 *
	 * @throws TransferSchemeException if the scheme has no class set, or it cannot be created
	 */
	public ServerTransferScheme getServerTransferScheme(String schemeName) throws TransferSchemeException
	{
		String className = Preferences.getPreference("TRANSFER", schemeName, "SERVER_CLASS");
		if (className == null)
		{
			throw new TransferSchemeException("message.error.transfer.unknown-scheme", "No server class is set for transfer scheme " + schemeName);
		}
		try
		{
			ServerTransferScheme scheme = (ServerTransferScheme) Class.forName(className).getDeclaredConstructor().newInstance();
			scheme.setSchemeName(schemeName);
			return scheme;
		}
		catch (Exception | LinkageError e)
		{
			throw new TransferSchemeException("message.error.transfer.unknown-scheme",
					"Unable to create transfer scheme " + schemeName + " (" + className + "): " + e, e);
		}
	}

	/**
	 * The credentials of the named scheme for a user of this server.
	 */
	public TransferSchemeCredentials getTransferSchemeCredentials(String schemeName, String userId, String domain, String ssoTicket)
			throws TransferSchemeException
	{
		return getServerTransferScheme(schemeName).getTransferSchemeCredentials(userId, domain, ssoTicket);
	}

	/**
	 * The scheme to use for a transfer, with the credentials for it: {scheme, user id, domain, token}.
	 * The first alternate scheme is used when there is one and the transfer reaches its thresholds
	 * (settings TRANSFER/&lt;scheme&gt;/MIN_TRANSFER_SIZE in bytes and MIN_NUMBER_OF_FILES, both 0 when
	 * unset); otherwise HTTP, with the user's own id and domain. The transfer info holds
	 * NUMBER_OF_FILES_FOR_TRANSFER, TOTAL_TRANSFER_SIZE, USER_ID, DOMAIN and OTMM_SSO_TICKET.
	 */
	public String[] getTransferSchemeInfo(Map<Object, Object> transferInfo)
	{
		String userId = (String) transferInfo.get("USER_ID");
		String domain = (String) transferInfo.get("DOMAIN");
		String ticket = (String) transferInfo.get("OTMM_SSO_TICKET");
		String[] schemes = getTransferSchemes();
		if (schemes.length > 1)
		{
			String alternate = schemes[1];
			long size = toLong(transferInfo.get("TOTAL_TRANSFER_SIZE"));
			long files = toLong(transferInfo.get("NUMBER_OF_FILES_FOR_TRANSFER"));
			long minSize = Preferences.getIntPreference("TRANSFER", alternate, "MIN_TRANSFER_SIZE", 0);
			long minFiles = Preferences.getIntPreference("TRANSFER", alternate, "MIN_NUMBER_OF_FILES", 0);
			if (size >= minSize && files >= minFiles)
			{
				try
				{
					TransferSchemeCredentials credentials = getTransferSchemeCredentials(alternate, userId, domain, ticket);
					return new String[] { alternate, credentials.getUserId(), credentials.getDomain(), credentials.getAuthenticationToken() };
				}
				catch (TransferSchemeException e)
				{
					log.warn("Transfer scheme " + alternate + " is not available, HTTP is used: " + e.getMessage());
				}
			}
		}
		return new String[] { HTTP, userId, domain, ticket };
	}

	private static long toLong(Object value)
	{
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}
}

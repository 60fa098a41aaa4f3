package com.eldanex.common.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The name of the host this JVM runs on, as sessions and client applications record it.
 */
public final class HostnameUtils
{
	private static final Log log = LogFactory.getLog(HostnameUtils.class);

	private HostnameUtils()
	{
	}

	/**
	 * @return the local host name; "localhost" when it cannot be resolved
	 */
	public static String getHostname()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			log.warn("Cannot resolve the local host name: " + e.getMessage());
			return "localhost";
		}
	}
}

package com.eldanex.security.session.services;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationService;

/**
 * Client facade for logging in and out: looks up AuthenticationBean and calls it, giving this
 * machine's host name as the client host.
 */
public class AuthenticationServices
{
	private static final Log log = LogFactory.getLog(AuthenticationServices.class);

	private static final String BEAN_NAME = "AuthenticationBean";

	private static AuthenticationServices instance;

	private AuthenticationServices()
	{
	}

	public static synchronized AuthenticationServices getInstance()
	{
		if (instance == null)
		{
			instance = new AuthenticationServices();
		}
		return instance;
	}

	private AuthenticationService service() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote(BEAN_NAME, AuthenticationService.class);
	}

	/**
	 * Logs the user in with the password.
	 * @return the session of the logged-in user
	 * @throws BaseTeamsException when the login is refused
	 */
	public SecuritySession login(String userId, String password) throws BaseTeamsException
	{
		return service().login(userId, password, getClientHost());
	}

	/**
	 * Logs the session out.
	 */
	public void logout(SecuritySession session) throws BaseTeamsException
	{
		service().logout(session);
	}

	/**
	 * @return this machine's host name, or "unknown" when it cannot be found
	 */
	static String getClientHost()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			log.debug("Unable to find the local host name", e);
			return "unknown";
		}
	}
}

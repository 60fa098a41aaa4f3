package com.eldanex.security.session.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserServiceLocal;

/**
 * Server-side facade for sessions the server makes for its own work on a user's behalf: looks up
 * AuthenticationBean (and UserBean) through their local interfaces.
 */
public class LocalAuthenticationServices
{
	private static LocalAuthenticationServices instance;

	private LocalAuthenticationServices()
	{
	}

	public static synchronized LocalAuthenticationServices getInstance()
	{
		if (instance == null)
		{
			instance = new LocalAuthenticationServices();
		}
		return instance;
	}

	private AuthenticationServiceLocal service() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("AuthenticationBean", AuthenticationServiceLocal.class);
	}

	/**
	 * @return a local session for the user with that login name
	 */
	public SecuritySession createLocalSession(String loginId) throws BaseTeamsException
	{
		return service().createLocalSession(loginId);
	}

	/**
	 * @return a local session for the user with that user id
	 * @throws BaseTeamsException when no such user exists
	 */
	public SecuritySession createSession(String userId) throws BaseTeamsException
	{
		AuthenticationServiceLocal auth = service();
		SecuritySession serverSession = auth.createInternalServerSession();
		UserServiceLocal users = EjbJndiUtil.lookupRemote("UserBean", UserServiceLocal.class);
		TeamsUser[] found = users.retrieveTeamsUsers(new UserIdentifier[] { new UserIdentifier(userId) }, serverSession);
		if (found == null || found.length == 0 || found[0] == null)
		{
			throw new BaseTeamsException("message.error.user.not.found", "No user with id " + userId);
		}
		return auth.createLocalSession(found[0].getLoginName());
	}
}

package com.eldanex.test;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationService;

/**
 * The tests' way into the deployed server (scripts/start.sh): every client login is refused by the
 * licence check, so a job is tried behind it with the server's own internal session (user TSERVER),
 * handed to the bean as the session, through the bean's remote interface.
 */
public final class DeployedServer
{
	private DeployedServer()
	{
	}

	/**
	 * The server's internal session (AuthenticationService.createInternalServerSession): the server keeps
	 * it, and gives a new one once it is logged out (LogoutMessageListenerBeanRemoteTest logs it out).
	 */
	public static SecuritySession session() throws BaseTeamsException
	{
		return bean("AuthenticationBean", AuthenticationService.class).createInternalServerSession();
	}

	/** The remote interface of a deployed bean (named by its class's simple name). */
	public static <T> T bean(String beanName, Class<T> remoteInterface) throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote(beanName, remoteInterface);
	}
}

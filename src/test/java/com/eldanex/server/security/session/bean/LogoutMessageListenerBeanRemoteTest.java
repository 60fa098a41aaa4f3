package com.eldanex.server.security.session.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.ClientSession;
import com.eldanex.user.interfaces.UserService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * LogoutMessageListenerBean on the deployed server, sent its message as a logout sends it
 * (AuthenticationBean.logoutUser: LogoutTask queues the cleanup to TEAMS/logout): the client session
 * rows of two internal sessions, logged out one after the other, are removed; a logged out session
 * cannot log out again. The server then gives a new internal session (DeployedServer.session()).
 */
public class LogoutMessageListenerBeanRemoteTest
{
	private static Set<Long> liveSessionIds() throws Exception
	{
		UserService users = DeployedServer.bean("UserBean", UserService.class);
		ClientSession[] sessions;
		try
		{
			sessions = users.retrieveAllClientSessions(DeployedServer.session());
		}
		catch (InvalidSecuritySessionException e)
		{
			// the internal session given was the one being logged out, removed while the call ran: the server now gives a new one
			sessions = users.retrieveAllClientSessions(DeployedServer.session());
		}
		Set<Long> ids = new HashSet<Long>();
		for (ClientSession session : sessions)
		{
			ids.add(session.getSessionId());
		}
		return ids;
	}

	/** Logs the session out and waits (up to 20 s) until its client session row is gone. */
	private static void logOut(AuthenticationService auth, SecuritySession session) throws Exception
	{
		auth.logoutUser(session, false);
		for (int i = 0; i < 40 && liveSessionIds().contains(Long.valueOf(session.getId())); i++)
		{
			Thread.sleep(500);
		}
		assertFalse(liveSessionIds().contains(Long.valueOf(session.getId())));
	}

	@Test
	public void loggedOutSessionsAreRemoved() throws Exception
	{
		AuthenticationService auth = DeployedServer.bean("AuthenticationBean", AuthenticationService.class);
		SecuritySession first = DeployedServer.session();
		logOut(auth, first);
		SecuritySession second = DeployedServer.session();
		assertNotEquals(first.getId(), second.getId());
		logOut(auth, second);
		try
		{
			auth.logoutUser(first, false);
			fail("a logged out session logged out again");
		}
		catch (InvalidSecuritySessionException e)
		{
			assertEquals("ComponentMsg393219", e.getMessageId());
		}
		assertFalse(auth.validateSession(second));
	}
}

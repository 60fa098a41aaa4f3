package com.eldanex.server.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.interfaces.MediaInternalService;
import com.eldanex.test.DeployedServer;

import org.junit.Test;

/**
 * MediaInternalBean on the deployed server: a local session (no password) is a login, so for the
 * known users it is refused by the licence check, and a login that names no user is refused as such.
 */
public class MediaInternalBeanRemoteTest
{
	@Test
	public void localSessionsAreLoginsBehindTheLicenceCheck() throws Exception
	{
		MediaInternalService bean = DeployedServer.bean("MediaInternalBean", MediaInternalService.class);
		for (String user : new String[] { "tsuper", "TSERVER" })
		{
			assertEquals("message.error.license.not.found", refusal(bean, user));
		}
		assertEquals("message.error.security.invalid.user", refusal(bean, "no-such-user-" + System.nanoTime()));
	}

	private static String refusal(MediaInternalService bean, String user)
	{
		try
		{
			bean.createLocalSession(user);
			fail("a local session was created for " + user);
			return null;
		}
		catch (BaseTeamsException e)
		{
			return e.getMessageId();
		}
	}
}

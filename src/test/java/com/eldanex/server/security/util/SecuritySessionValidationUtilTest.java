package com.eldanex.server.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.security.SecuritySession;

import evsara.admin.security.TSecCtx;

/**
 * Session validation: a keyed session passes; a missing, context-less or altered session is refused.
 */
public class SecuritySessionValidationUtilTest
{
	private static SecuritySession keyedSession()
	{
		SecuritySession s = new SecuritySession(new TSecCtx(42, "1001", "ann", 5, "Editor", "Ann A", null, "corp"));
		SecuritySessionValidationUtil.setValidationKey(s);
		return s;
	}

	@Test
	public void keyedSessionPasses() throws Exception
	{
		SecuritySessionValidationUtil.validateSecuritySessionWasNotAltered(keyedSession());
	}

	@Test
	public void sessionWithoutContextIsRefused() throws Exception
	{
		try
		{
			SecuritySessionValidationUtil.validateSecuritySessionWasNotAltered(new SecuritySession());
			fail("a session without security context passed");
		}
		catch (InvalidSecuritySessionException e)
		{
			assertEquals(ErrorCode.SECURITY.INVALID_SECURITY_SESSION, e.getErrorCode());
		}
	}

	@Test
	public void alteredSessionIsRefused() throws Exception
	{
		SecuritySession s = keyedSession();
		s.setLoginName("admin");
		try
		{
			SecuritySessionValidationUtil.validateSecuritySessionWasNotAltered(s);
			fail("an altered session passed");
		}
		catch (InvalidSecuritySessionException e)
		{
			assertEquals(ErrorCode.SECURITY.INVALID_SECURITY_SESSION_KEY, e.getErrorCode());
		}
	}
}

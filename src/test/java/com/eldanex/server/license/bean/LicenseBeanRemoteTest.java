/*
 * Needs the deployed server, reached through JNDI by EjbJndiUtil. The test builds a session, sets
 * its validation key and then changes the login name. It expects the remote getLicenseInfo call to
 * throw InvalidSecuritySessionException with the invalid-session-key error code.
 */
package com.eldanex.server.license.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.license.interfaces.LicenseService;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;

import evsara.admin.security.TSecCtx;

import org.junit.Test;

/**
 * The deployed server (scripts/start.sh): a call through the remote interface reaches LicenseBean,
 * whose task runner refuses a session that the client altered.
 */
public class LicenseBeanRemoteTest
{
	@Test
	public void alteredSessionIsRefusedByTheDeployedBean() throws Exception
	{
		SecuritySession session = new SecuritySession(new TSecCtx(7, "1001", "ann", 5, "Editor", "Ann A", null, "corp"));
		// Order matters: the key is set over the session as first built, and the later login name
		// change is what the server must detect; changing the name before this call would give a
		// session that still matches its key.
		SecuritySessionValidationUtil.setValidationKey(session);
		session.setLoginName("tsuper");
		LicenseService bean = EjbJndiUtil.lookupRemote("LicenseBean", LicenseService.class);
		try
		{
			bean.getLicenseInfo(session);
			fail("the server accepted an altered session");
		}
		catch (InvalidSecuritySessionException e)
		{
			assertEquals(ErrorCode.SECURITY.INVALID_SECURITY_SESSION_KEY, e.getErrorCode());
		}
	}
}

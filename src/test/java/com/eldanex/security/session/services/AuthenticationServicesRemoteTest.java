package com.eldanex.security.session.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;

import org.junit.Test;

/**
 * The deployed server (scripts/start.sh) on the seeded database (sql/postgresql/20-security-users.sql):
 * a password login through the facade, as a tool makes it. The seeded administrator is found and
 * then refused by the licence check, which runs before the password is checked; a login name that
 * no user has is refused before the licence.
 */
public class AuthenticationServicesRemoteTest
{
	private static BaseTeamsException refusal(String loginName, String password)
	{
		try
		{
			AuthenticationServices.getInstance().login(loginName, password);
		}
		catch (BaseTeamsException e)
		{
			return e;
		}
		fail("the server let " + loginName + " log in without a licence");
		return null;
	}

	@Test
	public void loginOfTheSeededAdministratorIsRefusedByTheLicenceCheck()
	{
		assertEquals("message.error.license.not.found", refusal("tsuper", "any password").getMessageId());
	}

	@Test
	public void loginOfAnUnknownUserIsRefusedBeforeTheLicenceCheck()
	{
		BaseTeamsException e = refusal("no-such-user", "any password");
		assertEquals("message.error.security.invalid.user", e.getMessageId());
		assertEquals(ErrorCode.SECURITY.INVALID_USER, e.getErrorCode());
	}
}

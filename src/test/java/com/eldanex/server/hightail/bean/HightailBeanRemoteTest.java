package com.eldanex.server.hightail.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.hightail.TokenValidation;
import com.eldanex.hightail.interfaces.HightailService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.weldero.collaboration.CollaborationCredentials;

import java.util.UUID;

import org.junit.Test;

/**
 * HightailBean on the deployed server: the Hightail client credentials are stored (the secret
 * encrypted) and replaced, and a user without Hightail tokens is sent to authorise; the Hightail
 * service itself lies outside, so creating a space ends at the missing token.
 */
public class HightailBeanRemoteTest
{
	private static CollaborationCredentials credentials(String clientId, String secret)
	{
		CollaborationCredentials credentials = new CollaborationCredentials();
		credentials.setCredentialName("Hightail");
		credentials.setAuthKey(clientId);
		credentials.setAuthValue(secret);
		return credentials;
	}

	@Test
	public void credentialsAreReplacedAndUsersWithoutTokensAreSentToAuthorise() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		String first = "client-" + UUID.randomUUID();
		String second = "client-" + UUID.randomUUID();

		hightail.updateCredentials(credentials(first, "secret-1"), session);
		assertEquals(first, hightail.retrieveClientId(session));
		hightail.updateCredentials(credentials(second, " secret-2 "), session);
		assertEquals("the second credentials replace the first", second, hightail.retrieveClientId(session));
		try
		{
			hightail.updateCredentials(credentials(first, ""), session);
			fail("credentials without a secret are refused");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(second, hightail.retrieveClientId(session));
		}

		// the stored secret is read back (decrypted) to build the authorisation answer
		TokenValidation validation = hightail.validateTokens(session);
		assertFalse(validation.isValid());
		assertEquals(second, validation.getClientId());
		assertFalse("no tokens, nothing to log out", hightail.logoutTokens(session));
		try
		{
			hightail.createSpace(HightailSpace.SpaceType.APPROVAL, "space " + first, "a review space", session);
			fail("no space without a Hightail token");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.hightail.tokens.not-found", e.getMessageId());
		}
	}
}

package com.eldanex.server.security.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.encryption.encryption.RabbitMQCredentialsReader;
import com.eldanex.common.encryption.encryption.SMTPAuthenticationDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.credentials.Credentials;
import com.eldanex.credentials.interfaces.CredentialService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import org.junit.Test;

/**
 * CredentialBean on the deployed server, with the internal session: the mail server and RabbitMQ
 * logins are written (encrypted files under $TEAMS_HOME/servers, which this test reads as the server
 * does); an update without a password is refused.
 */
public class CredentialBeanRemoteTest
{
	private static Credentials credentials(String id)
	{
		Credentials credentials = new Credentials();
		credentials.setId(id);
		credentials.setDescription(id);
		return credentials;
	}

	@Test
	public void loginsAreWrittenAndReadBack() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CredentialService bean = DeployedServer.bean("CredentialBean", CredentialService.class);
		String user = "u" + System.nanoTime();
		bean.updateCredentials(credentials("SMTP_SEC_Srv"), user + "-mail", "secret-1", session);
		bean.updateCredentials(credentials("RabbitMQ_SEC_Srv"), user + "-mq", "secret-2", session);
		try
		{
			bean.updateCredentials(credentials("SMTP_SEC_Srv"), user, null, session);
			fail("a login without a password was written");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Password cannot be null"));
		}
		// read back as the server reads them (RetrieveAllCredentialsTask lists them only outside a container)
		assertEquals(user + "-mail", SMTPAuthenticationDataReader.getSMTPAuthenticationData().getUsername());
		assertEquals(user + "-mq", RabbitMQCredentialsReader.getRabbitMQCredentials().getUser());
	}
}

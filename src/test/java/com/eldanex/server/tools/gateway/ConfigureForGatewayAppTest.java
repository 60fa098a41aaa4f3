package com.eldanex.server.tools.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * The gateway set-up logs in with the administrator login stored encrypted in
 * $TEAMS_HOME/servers/index_SEC.cfg; where that file is missing it stops before calling the server,
 * and with the file the deployed server (scripts/start.sh) refuses the login while no licence is
 * installed.
 */
public class ConfigureForGatewayAppTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingAdministratorLoginFileStopsTheTool()
	{
		try
		{
			ConfigureForGatewayApp.login(tmp.getRoot().getPath());
			fail("logged in without index_SEC.cfg");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.gateway.otmm.credentials.read-failed", e.getMessageId());
		}
	}

	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		File servers = tmp.newFolder("servers");
		Files.write(new File(servers, "index_SEC.cfg").toPath(),
				(EncryptDecrypt.encryptString("tsuper\nsecret") + "\n").getBytes(StandardCharsets.UTF_8));
		try
		{
			ConfigureForGatewayApp.login(tmp.getRoot().getPath());
			fail("the login was not refused");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.license.not.found", e.getMessageId());
		}
	}
}

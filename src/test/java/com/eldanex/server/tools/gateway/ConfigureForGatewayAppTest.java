package com.eldanex.server.tools.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The gateway set-up logs in with the administrator login stored encrypted in
 * $TEAMS_HOME/servers/index_SEC.cfg; where that file is missing it stops before calling the server.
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
}

package com.eldanex.server.tools.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * The gateway set-up logs in with the administrator login stored encrypted in
 * $TEAMS_HOME/servers/index_SEC.cfg; where that file is missing it stops before calling the server. Its main, run on a
 * console (script) with the application gateway's stand-in of scripts/start.sh typed in (its URL, the default user
 * otag and its password), reaches the deployed server, which refuses the login while no licence is installed; the
 * calls that it makes after the login are GatewayBean's (GatewayBeanRemoteTest).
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
	public void mainIsRefusedByTheLicenceCheck() throws Exception
	{
		String url = "http://" + URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost() + ":8104";
		File home = tmp.getRoot();
		new File(home, "servers").mkdir();
		new File(home, "config").mkdir();
		Files.write(new File(home, "servers/index_SEC.cfg").toPath(),
				(EncryptDecrypt.encryptString("tsuper\nsecret") + "\n").getBytes(StandardCharsets.UTF_8));
		Files.copy(new File(System.getenv("TEAMS_HOME"), "config/teams-client.properties").toPath(), new File(home, "config/teams-client.properties").toPath());
		String java = "'" + new File(System.getProperty("java.home"), "bin/java") + "' -Dteams.logfile='" + new File(home, "tool.log") + "' -cp '"
				+ System.getProperty("java.class.path") + "' " + ConfigureForGatewayApp.class.getName();
		ProcessBuilder console = new ProcessBuilder("script", "-qec", java, "/dev/null").redirectErrorStream(true);
		console.environment().put("TEAMS_HOME", home.getPath());
		Process tool = console.start();
		try (OutputStream in = tool.getOutputStream())
		{
			in.write((url + "\n\notag-1\n").getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 2, tool.waitFor());
		assertTrue(out, out.contains("ERROR: Could not log into Media Management") && out.contains("[message.error.license.not.found]"));
	}
}

package com.eldanex.server.gateway.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import javax.naming.Context;

import org.junit.Test;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;

import evsara.admin.security.TSecCtx;

/**
 * Configuring for the gateway app (GatewayBean.configureForGatewayApp, whose whole run GatewayBeanRemoteTest shows):
 * the OTAG step runs first, so an unreachable gateway stops the configuration with the gateway's error before anything
 * is stored; the OTAG step registers this server as trusted server only as a gateway administrator (the
 * application gateway's stand-in of scripts/start.sh refuses its app user mobile); the OTDS step, run in the server,
 * stops where the directory service (its stand-in) holds no resource of the name that the gateway gave.
 */
public class ConfigureForGatewayAppTaskTest
{
	private static SecuritySession administrator()
	{
		return new SecuritySession(new TSecCtx(1, "1", "admin", 1, "Administrator", "A", null, "d"));
	}

	private static String loopbackHost()
	{
		return InetAddress.getLoopbackAddress().getHostName();
	}

	@Test
	public void unreachableGatewayStopsTheConfiguration() throws Exception
	{
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		ConfigureForGatewayAppTask task = new ConfigureForGatewayAppTask("http://" + loopbackHost() + ":" + closedPort, "otag", "secret");
		try
		{
			task.execute(new TaskRequest(), administrator());
			fail("configured against a gateway that does not answer");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.gateway.otag.authentication.failed", e.getMessageId());
		}
	}

	@Test
	public void nonAdministratorIsRefused() throws Exception
	{
		SecuritySession editor = new SecuritySession(new TSecCtx(2, "2", "ann", 5, "Editor", "B", null, "d"));
		try
		{
			new ConfigureForGatewayAppTask("http://" + loopbackHost() + "/", "otag", "secret").execute(new TaskRequest(), editor);
			fail("a non-administrator configured the gateway");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.common.not.system.admin", e.getMessageId());
		}
	}

	@Test
	public void loginWithoutGatewayAdministratorRightsIsRefused() throws Exception
	{
		try
		{
			new ConfigureOtagForGatewayAppTask(gatewayUrl(), "mobile", "mobile-1").execute(new TaskRequest(), administrator());
			fail("registered with a gateway login that is no administrator");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.gateway.otag.authentication.not-admin", e.getMessageId());
		}
	}

	@Test
	public void gatewayResourceThatOtdsDoesNotHoldStopsTheOtdsStep() throws Exception
	{
		try
		{
			InServer.task(ConfigureOtdsForGatewayAppTask.class, DeployedServer.session(), "no such resource");
			fail("configured OTDS for a resource it does not hold");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.gateway.otds.access-roles.invalid-response", e.getMessageId());
		}
	}

	/** The application gateway's stand-in that scripts/start.sh starts on the server's host. */
	private static String gatewayUrl() throws Exception
	{
		return "http://" + URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost() + ":8104";
	}
}

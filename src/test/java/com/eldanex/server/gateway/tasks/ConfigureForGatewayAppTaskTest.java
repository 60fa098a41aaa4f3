/*
 * Runs the gateway configuration tasks against a JDK HttpServer on a loopback port, which answers
 * the admin auth, trusted server and settings paths with canned JSON and records each request in
 * requests. Two tests run ConfigureForGatewayAppTask: one against a port where nothing listens and
 * one with a non-administrator session. Both expect a BaseTeamsException carrying a given message
 * id. Two tests run ConfigureOtagForGatewayAppTask against the canned server, checking the
 * returned OtagConfigInfo and the order of the calls the task made. stopGateway runs after every
 * test, so each server started by startGateway is stopped.
 */
package com.eldanex.server.gateway.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.gateway.OtagConfigInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import evsara.admin.security.TSecCtx;

/**
 * Configuring for the gateway app (GatewayBean.configureForGatewayApp): the OTAG step runs first, so an
 * unreachable gateway stops the configuration with the gateway's error before anything is stored; the
 * OTAG step registers Media Management as trusted server only as a gateway administrator (the gateway
 * is answered here by an HTTP server in the test's JVM).
 */
public class ConfigureForGatewayAppTaskTest
{
	/**
	 * Stays null in tests that never call startGateway, which is why stopGateway checks it.
	 */
	private HttpServer gateway;
	/**
	 * Filled by the server's handler on its dispatcher thread and read by the test after execute
	 * returns, so index order is arrival order. JUnit creates a fresh instance per test, so the
	 * list starts empty in each test.
	 */
	private final List<String> requests = new ArrayList<String>();

	@After
	public void stopGateway()
	{
		if (gateway != null)
		{
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			gateway.stop(0);
		}
	}

	/**
	 * A session the tasks accept as a system administrator; the editor session in
	 * nonAdministratorIsRefused differs in several constructor values and is refused.
	 */
	private static SecuritySession administrator()
	{
		return new SecuritySession(new TSecCtx(1, "1", "admin", 1, "Administrator", "A", null, "d"));
	}

	private static String loopbackHost()
	{
		// Using the loopback's host name keeps every URL pointing at the interface the servers
		// bind to.
		return InetAddress.getLoopbackAddress().getHostName();
	}

	@Test
	public void unreachableGatewayStopsTheConfiguration() throws Exception
	{
		int closedPort;
		// Port 0 lets the system pick a free port; the socket closes when the try block ends,
		// leaving a port that refuses connections.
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
			// A connection that fails outright is still reported under the authentication-failed
			// message id, because the gateway login is the first call.
			assertEquals("message.error.gateway.otag.authentication.failed", e.getMessageId());
		}
	}

	@Test
	public void nonAdministratorIsRefused() throws Exception
	{
		SecuritySession editor = new SecuritySession(new TSecCtx(2, "2", "ann", 5, "Editor", "B", null, "d"));
		try
		{
			// No server is started for this test; only the message id of the refusal is checked.
			new ConfigureForGatewayAppTask("http://" + loopbackHost() + "/", "otag", "secret").execute(new TaskRequest(), editor);
			fail("a non-administrator configured the gateway");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.common.not.system.admin", e.getMessageId());
		}
	}

	@Test
	public void missingTrustedServerIsRegisteredAndItsKeyAndTheOtdsResourceReturned() throws Exception
	{
		// Bodies in order: the auth answer, a trusted-server list that holds only "other", the
		// answer to the POST that registers the missing server, and the settings list whose
		// otds.resource.name entry gives the resource name.
		String baseUrl = startGateway("{\"admin\":true}", "[{\"name\":\"other\",\"key\":\"k-other\"}]",
				"{\"name\":\"OTMM\",\"key\":\"k-new\"}",
				"[{\"key\":\"push.enabled\",\"value\":\"true\"},{\"key\":\"otds.resource.name\",\"value\":\"AppWorks Gateway\"}]");

		OtagConfigInfo info = new ConfigureOtagForGatewayAppTask(baseUrl, "otag", "secret")
				.execute(new TaskRequest(), administrator()).getResultObject();

		// The key comes from the POST answer, because the listed server "other" is not the one the
		// task registers.
		assertEquals("k-new", info.getTrustedKey());
		assertEquals("AppWorks Gateway", info.getResourceName());
		// Each entry is "METHOD path body". GET requests have empty bodies, so their entries end
		// in a space, which the equality checks below keep.
		assertTrue(requests.get(0), requests.get(0).startsWith("POST /v3/admin/auth ")
				&& requests.get(0).contains("\"userName\":\"otag\""));
		assertEquals("GET /v3/admin/trustedservers ", requests.get(1));
		assertTrue(requests.get(2), requests.get(2).startsWith("POST /v3/admin/trustedservers ")
				&& requests.get(2).contains("\"name\":\"OTMM\""));
		assertEquals("GET /v3/admin/settings ", requests.get(3));
	}

	@Test
	public void loginWithoutGatewayAdministratorRightsIsRefused() throws Exception
	{
		String baseUrl = startGateway("{\"admin\":false}", "[]", "{}", "[]");
		try
		{
			new ConfigureOtagForGatewayAppTask(baseUrl, "otag", "secret").execute(new TaskRequest(), administrator());
			fail("registered with a gateway login that is no administrator");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.gateway.otag.authentication.not-admin", e.getMessageId());
		}
		// The task stops after the auth answer reports no admin rights, so it never lists or
		// registers trusted servers.
		assertEquals(1, requests.size());
	}

	/** Answers the gateway's admin calls with the given bodies; records "METHOD path body". */
	private String startGateway(final String auth, final String trustedServers, final String created, final String settings)
			throws IOException
	{
		// Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One context at "/" receives every path, and the handler below chooses the answer by
		// exact path.
		gateway.createContext("/", (HttpExchange exchange) -> {
			String body = read(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			requests.add(method + " " + path + " " + body);
			String answer = null;
			int status = 200;
			if (path.equals("/v3/admin/auth"))
			{
				answer = auth;
			}
			else if (path.equals("/v3/admin/trustedservers"))
			{
				// On trusted servers, a POST returns the created server with 201, and a GET
				// returns the list with 200.
				answer = "POST".equals(method) ? created : trustedServers;
				status = "POST".equals(method) ? 201 : 200;
			}
			else if (path.equals("/v3/admin/settings"))
			{
				answer = settings;
			}
			byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
			// Unknown paths get 404 and an empty body. A length of 0 makes the JDK server use
			// chunked encoding, which still sends an empty body.
			exchange.sendResponseHeaders(answer == null ? 404 : status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		gateway.start();
		// The URL carries the port the server actually bound, read back after it starts.
		return "http://" + loopbackHost() + ":" + gateway.getAddress().getPort();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// read returns -1 at the end of the body, which ends the loop.
		for (int n; (n = in.read(chunk)) > 0;)
		{
			buffer.write(chunk, 0, n);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}

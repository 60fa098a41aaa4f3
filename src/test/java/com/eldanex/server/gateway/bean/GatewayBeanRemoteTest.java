package com.eldanex.server.gateway.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.gateway.GatewayConstants.ValidationResponse;
import com.eldanex.gateway.interfaces.GatewayService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * GatewayBean on the deployed server. The Application Gateway (OTAG) lies outside this program: the
 * test plays it with an HTTP server on this machine that knows two logins (an administrator and a
 * user) and answers its admin calls. Validation reports each login and an invalid URL; configuring
 * registers the server as trusted with the gateway and then stops at the directory service (OTDS),
 * whose base URL is not configured.
 */
public class GatewayBeanRemoteTest
{
	private HttpServer gateway;
	private final List<String> requests = new ArrayList<String>();

	@After
	public void stopGateway()
	{
		gateway.stop(0);
	}

	@Test
	public void gatewayLoginsAreValidatedAndTheServerRegistered() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		GatewayService bean = DeployedServer.bean("GatewayBean", GatewayService.class);
		String url = startGateway();

		assertEquals(ValidationResponse.SUCCESS, bean.validateUrlAndCredentials(url, "otagadmin", "secret", session));
		assertEquals(ValidationResponse.NOT_ADMIN, bean.validateUrlAndCredentials(url + "/", "otaguser", "secret", session));
		assertEquals(ValidationResponse.INVALID_CREDENTIALS, bean.validateUrlAndCredentials(url, "otagadmin", "wrong", session));
		assertEquals(ValidationResponse.INVALID_URL, bean.validateUrlAndCredentials("no url", "otagadmin", "secret", session));
		assertEquals(3, requests.size());

		try
		{
			bean.configureForGatewayApp(url, "otagadmin", "secret", session);
			fail("configured without a directory service");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.gateway.otds.baseurl.not-configured", e.getMessageId());
		}
		assertTrue(requests.toString(), requests.get(requests.size() - 2).startsWith("POST /v3/admin/trustedservers "));
	}

	/** The gateway: logins otagadmin/secret (administrator) and otaguser/secret; records "METHOD path body". */
	private String startGateway() throws Exception
	{
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody())
			{
				in.transferTo(body);
			}
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.toString("UTF-8");
			requests.add(request);
			int status = 200;
			String answer;
			if (request.startsWith("POST /v3/admin/auth "))
			{
				boolean known = request.contains("\"password\":\"secret\"");
				status = known ? 200 : 401;
				answer = "{\"admin\":" + request.contains("\"userName\":\"otagadmin\"") + "}";
			}
			else if (request.startsWith("GET /v3/admin/trustedservers "))
			{
				answer = "[]";
			}
			else if (request.startsWith("POST /v3/admin/trustedservers "))
			{
				status = 201;
				answer = "{\"name\":\"OTMM\",\"key\":\"trusted-key\"}";
			}
			else
			{
				answer = "[{\"key\":\"otds.resource.name\",\"value\":\"AppWorks Gateway\"}]";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		gateway.start();
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + gateway.getAddress().getPort();
	}
}

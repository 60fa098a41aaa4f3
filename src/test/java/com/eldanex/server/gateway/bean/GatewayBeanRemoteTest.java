package com.eldanex.server.gateway.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.gateway.GatewayConstants.ValidationResponse;
import com.eldanex.gateway.interfaces.GatewayService;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.DeployedServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;

import javax.naming.Context;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * GatewayBean on the deployed server with the stand-ins that scripts/start.sh starts: the application gateway (port
 * 8104 of the server's host; logins otag, an administrator, and mobile) and the directory service
 * (OTDS/GENERAL/OTDS_BASE_URL), whose access role of this server's resource holds two user partitions. Validation tells
 * the administrator from the app user, a wrong password and a URL that is none; configuring registers the server as
 * trusted with the gateway, stores the gateway's settings and gives the gateway's access role in OTDS both partitions;
 * a second run keeps the registered key.
 */
public class GatewayBeanRemoteTest
{
	@Test
	public void gatewayLoginsAreValidatedAndTheConfigurationRunsThroughOtds() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		GatewayService bean = DeployedServer.bean("GatewayBean", GatewayService.class);
		String url = "http://" + URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost() + ":8104";

		assertEquals(ValidationResponse.SUCCESS, bean.validateUrlAndCredentials(url, "otag", "otag-1", session));
		assertEquals(ValidationResponse.NOT_ADMIN, bean.validateUrlAndCredentials(url + "/", "mobile", "mobile-1", session));
		assertEquals(ValidationResponse.INVALID_CREDENTIALS, bean.validateUrlAndCredentials(url, "otag", "wrong", session));
		assertEquals(ValidationResponse.INVALID_URL, bean.validateUrlAndCredentials("no url", "otag", "otag-1", session));

		assertTrue(bean.configureForGatewayApp(url, "otag", "otag-1", session));
		SystemService system = DeployedServer.bean("SystemBean", SystemService.class);
		Map<PrefDataId, PrefData> otag = system.retrieveSystemSettingsUnderComponent("OTAG", "GENERAL", session);
		String key = otag.get(new PrefDataId("OTAG", "GENERAL", "TRUSTED_SERVER_KEY")).getValue();
		assertEquals(url, otag.get(new PrefDataId("OTAG", "GENERAL", "OTAG_ADMIN_URL")).getValue());
		String otds = system.retrieveSystemSettingsUnderComponent("OTDS", "GENERAL", session).get(new PrefDataId("OTDS", "GENERAL", "OTDS_BASE_URL")).getValue();
		assertEquals(Arrays.asList("Users", "Administrators"), otdsPartitions(otds, "Access%20to%20otag"));

		assertTrue(bean.configureForGatewayApp(url, "otag", "otag-1", session));
		assertEquals(key, system.retrieveSystemSettingsUnderComponent("OTAG", "GENERAL", session)
			.get(new PrefDataId("OTAG", "GENERAL", "TRUSTED_SERVER_KEY")).getValue());
	}

	/** The user partitions of an OTDS access role, read as its REST clients do (signed in, with the ticket). */
	private static Object otdsPartitions(String otds, String accessRole) throws Exception
	{
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		String login = client.send(HttpRequest.newBuilder(URI.create(otds + "/otdsws/rest/authentication/credentials"))
			.POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"test\",\"password\":\"test\"}")).build(), HttpResponse.BodyHandlers.ofString()).body();
		String role = client.send(HttpRequest.newBuilder(URI.create(otds + "/otdsws/rest/accessroles/" + accessRole))
			.header("OTDSTicket", (String) ((JSONObject) new JSONParser().parse(login)).get("ticket")).build(), HttpResponse.BodyHandlers.ofString()).body();
		return ((JSONObject) ((JSONObject) new JSONParser().parse(role)).get("accessRoleMembers")).get("userPartitions");
	}
}

// Stand-in for the admin REST API of the application gateway (its URL is the caller's), an outside server that no registry serves.
package otag.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Answers the admin calls of ValidateGatewayUrlAndCredentialsTask and ConfigureOtagForGatewayAppTask: a login (POST
 * v3/admin/auth {userName, password}) of one of the logins named at the start answers whether it is an administrator
 * and opens a session (its cookie), any other login 401; in an administrator's session GET v3/admin/trustedservers
 * lists the trusted servers, POST v3/admin/trustedservers {name, description} registers one with a new key (201; 409
 * for a name already registered) and GET v3/admin/settings lists the settings: otds.resource.name, the OTDS resource
 * that the gateway's users sign in with, named at the start. Started by scripts/start.sh: {@code java
 * otag.service.GatewayServer HOST PORT OTDS_RESOURCE NAME:PASSWORD[:admin]...}.
 */
public class GatewayServer
{
	private static final Log log = LogFactory.getLog(GatewayServer.class);
	private static final String COOKIE = "otagsession";

	/** name: {password, admin or not} */
	private final Map<String, String[]> logins = new ConcurrentHashMap<String, String[]>();
	/** session cookie: administrator or not */
	private final Map<String, Boolean> sessions = new ConcurrentHashMap<String, Boolean>();
	private final JSONArray trustedServers = new JSONArray();
	private final JSONArray settings = new JSONArray();

	public static void main(String[] args) throws IOException
	{
		GatewayServer service = new GatewayServer();
		JSONObject resource = new JSONObject();
		resource.put("key", "otds.resource.name");
		resource.put("value", args[2]);
		service.settings.add(resource);
		for (int i = 3; i < args.length; i++)
		{
			String[] login = args[i].split(":");
			service.logins.put(login[0], new String[] { login[1], login.length > 2 ? login[2] : "" });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext("/v3/admin/", service::handle);
		server.start();
		log.info("application gateway stand-in listening on " + args[0] + ":" + args[1] + ", logins " + service.logins.keySet());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/v3/admin/".length());
			JSONObject body = "POST".equals(exchange.getRequestMethod())
				? (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) : null;
			if (request.equals("POST auth"))
			{
				String[] login = logins.get(String.valueOf(body.get("userName")));
				if (login == null || !login[0].equals(body.get("password")))
				{
					answer(exchange, 401, null);
					return;
				}
				String session = UUID.randomUUID().toString();
				sessions.put(session, "admin".equals(login[1]));
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
				JSONObject answer = new JSONObject();
				answer.put("userName", body.get("userName"));
				answer.put("admin", sessions.get(session));
				answer(exchange, 200, answer);
			}
			else if (!isAdministrator(exchange))
			{
				answer(exchange, 401, null);
			}
			else if (request.equals("GET trustedservers"))
			{
				synchronized (trustedServers)
				{
					answer(exchange, 200, trustedServers);
				}
			}
			else if (request.equals("POST trustedservers"))
			{
				synchronized (trustedServers)
				{
					for (Object registered : trustedServers)
					{
						if (((JSONObject) registered).get("name").equals(body.get("name")))
						{
							answer(exchange, 409, null);
							return;
						}
					}
					JSONObject trustedServer = new JSONObject();
					trustedServer.put("name", body.get("name"));
					trustedServer.put("description", body.get("description"));
					trustedServer.put("key", UUID.randomUUID().toString());
					trustedServers.add(trustedServer);
					log.info("Trusted server registered: " + body.get("name"));
					answer(exchange, 201, trustedServer);
				}
			}
			else if (request.equals("GET settings"))
			{
				answer(exchange, 200, settings);
			}
			else
			{
				answer(exchange, 404, null);
			}
		}
		catch (Exception e)
		{
			log.error("Gateway request failed", e);
			answer(exchange, 400, null);
		}
		finally
		{
			exchange.close();
		}
	}

	/** Whether the request carries the cookie of an administrator's session. */
	private boolean isAdministrator(HttpExchange exchange)
	{
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
		{
			for (String cookie : header.split(";"))
			{
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && COOKIE.equals(pair[0]) && Boolean.TRUE.equals(sessions.get(pair[1])))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static void answer(HttpExchange exchange, int status, Object json) throws IOException
	{
		byte[] bytes = json == null ? new byte[0] : JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}

// Stand-in for the directory service (OTDS/GENERAL OTDS_BASE_URL), an outside sign-in service that no registry serves.
package otds.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * A plain stand-in that answers the REST calls of ConfigureOtdsForGatewayAppTask and OtdsAdminUtil's user calls: a
 * sign-in with a user name and a password (POST otdsws/rest/authentication/credentials; any login is taken but a deleted
 * user's, a user whose password was reset signs in with that one only) gives a ticket, which the other calls carry in the
 * OTDSTicket header (401 without a ticket it gave); PUT otdsws/rest/users/ID/password keeps the user's newPassword; POST
 * otdsws/rest/users keeps the user NAME@PARTITION (name, userPartitionID) with its values, PUT otdsws/rest/users/ID
 * replaces the values of any user and DELETE otdsws/rest/users/ID forgets the user and its password, each logging what
 * it keeps; a system attribute is taken by PUT
 * otdsws/rest/systemconfig/system_attributes/NAME; GET otdsws/rest/resources lists the resources with their access
 * roles; GET otdsws/rest/accessroles/ROLE gives the role's user partitions and POST
 * otdsws/rest/accessroles/ROLE/members adds the partitions it is sent. The resources are those that the installations
 * register, named at the start (ID:NAME:PARTITION,...; a blank id is made up), each with its access role "Access to
 * NAME" holding the partitions named with it. Started by scripts/start.sh: {@code java otds.service.OtdsServer HOST
 * PORT RESOURCE...}.
 */
public class OtdsServer
{
	private static final Log log = LogFactory.getLog(OtdsServer.class);
	private static final String REST = "/otdsws/rest/";

	private final Set<String> tickets = ConcurrentHashMap.newKeySet();
	private final Map<String, Object> passwords = new ConcurrentHashMap<String, Object>();
	private final Map<String, Object> users = new ConcurrentHashMap<String, Object>();
	private final Set<String> deleted = ConcurrentHashMap.newKeySet();
	private final JSONArray resources = new JSONArray();
	private final Map<String, List<Object>> members = new ConcurrentHashMap<String, List<Object>>();

	public static void main(String[] args) throws IOException
	{
		OtdsServer service = new OtdsServer();
		for (String resource : Arrays.copyOfRange(args, 2, args.length))
		{
			String[] spec = resource.split(":", 3);
			String role = "Access to " + spec[1];
			JSONObject accessRole = new JSONObject();
			accessRole.put("name", role);
			JSONArray roles = new JSONArray();
			roles.add(accessRole);
			JSONObject entry = new JSONObject();
			entry.put("resourceID", spec[0].isEmpty() ? UUID.randomUUID().toString() : spec[0]);
			entry.put("resourceName", spec[1]);
			entry.put("accessRoleList", roles);
			service.resources.add(entry);
			service.members.put(role, new ArrayList<Object>(spec.length < 3 || spec[2].isEmpty() ? List.of() : Arrays.asList(spec[2].split(","))));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext(REST, service::handle);
		server.start();
		log.info("OTDS stand-in listening on " + args[0] + ":" + args[1] + " with resources " + service.resources);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath().substring(REST.length());
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object body = text.isBlank() ? null : new JSONParser().parse(text);
			if ("POST".equals(method) && path.equals("authentication/credentials"))
			{
				JSONObject login = (JSONObject) body;
				if (isBlank(login.get("userName")) || isBlank(login.get("password")) || deleted.contains(login.get("userName"))
					|| !passwords.getOrDefault(login.get("userName"), login.get("password")).equals(login.get("password")))
				{
					answer(exchange, 401, null);
					return;
				}
				String ticket = UUID.randomUUID().toString();
				tickets.add(ticket);
				JSONObject answer = new JSONObject();
				answer.put("ticket", ticket);
				answer.put("userName", login.get("userName"));
				answer(exchange, 200, answer);
			}
			else if (!tickets.contains(String.valueOf(exchange.getRequestHeaders().getFirst("OTDSTicket"))))
			{
				answer(exchange, 401, null);
			}
			else if ("PUT".equals(method) && path.startsWith("users/") && path.endsWith("/password"))
			{
				passwords.put(path.substring("users/".length(), path.length() - "/password".length()), ((JSONObject) body).get("newPassword"));
				answer(exchange, 204, null);
			}
			else if ("POST".equals(method) && path.equals("users") || "PUT".equals(method) && path.startsWith("users/"))
			{
				JSONObject user = (JSONObject) body;
				String id = path.equals("users") ? user.get("name") + "@" + user.get("userPartitionID") : path.substring("users/".length());
				if (path.equals("users"))
				{
					deleted.remove(id);
				}
				users.put(id, user.get("values"));
				log.info("User " + id + ": " + user.get("values"));
				answer(exchange, 200, body);
			}
			else if ("DELETE".equals(method) && path.startsWith("users/"))
			{
				String id = path.substring("users/".length());
				users.remove(id);
				passwords.remove(id);
				deleted.add(id);
				log.info("User " + id + " deleted; users: " + users.keySet());
				answer(exchange, 204, null);
			}
			else if ("PUT".equals(method) && path.startsWith("systemconfig/system_attributes/"))
			{
				answer(exchange, 200, body);
			}
			else if ("GET".equals(method) && path.equals("resources"))
			{
				JSONObject answer = new JSONObject();
				answer.put("resourceConfigList", resources);
				answer(exchange, 200, answer);
			}
			else if (path.startsWith("accessroles/"))
			{
				boolean add = path.endsWith("/members");
				String role = path.substring("accessroles/".length(), add ? path.length() - "/members".length() : path.length());
				List<Object> partitions = members.get(role);
				if (partitions == null || !(add ? "POST" : "GET").equals(method))
				{
					answer(exchange, 404, null);
					return;
				}
				synchronized (partitions)
				{
					if (add)
					{
						for (Object partition : (JSONArray) ((JSONObject) body).get("userPartitions"))
						{
							if (!partitions.contains(partition))
							{
								partitions.add(partition);
							}
						}
						log.info("Members of " + role + ": " + partitions);
						answer(exchange, 204, null);
						return;
					}
					JSONArray userPartitions = new JSONArray();
					userPartitions.addAll(partitions);
					JSONObject roleMembers = new JSONObject();
					roleMembers.put("userPartitions", userPartitions);
					JSONObject answer = new JSONObject();
					answer.put("name", role);
					answer.put("accessRoleMembers", roleMembers);
					answer(exchange, 200, answer);
				}
			}
			else
			{
				answer(exchange, 404, null);
			}
		}
		catch (Exception e)
		{
			log.error("OTDS request failed", e);
			answer(exchange, 400, null);
		}
		finally
		{
			exchange.close();
		}
	}

	private static boolean isBlank(Object value)
	{
		return value == null || value.toString().isBlank();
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

// Stand-in for the Hightail spaces API (HIGHTAIL/CONFIG HIGHTAIL_API_BASE_URL, HIGHTAIL_UPLOAD_API_BASE_URL), an outside HTTP service that no registry serves.
package hightail.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Answers the calls of the server's Hightail tasks from the files of its folder and from what it is sent, kept in memory
 * (lost at each restart): the sign-in (api/v1/oauth2/token: an authorisation code, each taken once, names the account
 * that gave it before its first "-"; it or a refresh token of the same client gives a new token pair of that account;
 * isTokenValid; logout revokes the token), the account's subscription (api/v1/subscription: its entitlements and
 * organization id, "accounts" of subscriptions.json) and its organization's policies (api/v1/policies/organization:
 * "organizations" of subscriptions.json, 404 for an account of none), spaces (api/v1/spaces), contacts
 * (api/v1/search/suggest/mentionable: the address book contacts.json searched for the term, 404 when none matches),
 * resumable uploads into a space (api/v1/upload/resumable/SPACE: the chunks of an identifier joined into a file of the
 * space once all have come), a space's files (api/v1/files/SPACE) and their downloads
 * (api/v1/download/SPACE/FILE/VERSION: the file's content as uploaded). A call without a token that it issued
 * gets 401. Started by scripts/start.sh:
 * {@code java hightail.api.HightailServer HOST PORT FOLDER}.
 */
public class HightailServer
{
	private static final Pattern CALL = Pattern.compile(".*/api/v1/(oauth2/token|oauth2/isTokenValid|oauth2/logout|subscription|policies/organization|spaces"
		+ "|search/suggest/mentionable|upload/resumable/([^/]+)|files/([^/]+)|download/([^/]+)/([^/]+)/([^/]+))");

	/** access token: its refresh token, the client (its Basic authorization) that it was given to and its account */
	private final Map<String, String[]> tokens = new HashMap<>();
	private final Set<String> usedCodes = new HashSet<>();
	/** space id: its files (file id: file) */
	private final Map<String, Map<String, JSONObject>> spaces = new HashMap<>();
	/** version id of a file: its content */
	private final Map<String, byte[]> contents = new HashMap<>();
	/** upload identifier: its chunks by number */
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
	private final JSONArray contacts;
	/** subscriptions.json: account: its subscription (entitlements, organization id) */
	private final JSONObject accounts;
	/** subscriptions.json: organization id: its policies */
	private final JSONObject organizations;

	private HightailServer(JSONArray contacts, JSONObject subscriptions)
	{
		this.contacts = contacts;
		this.accounts = (JSONObject) subscriptions.get("accounts");
		this.organizations = (JSONObject) subscriptions.get("organizations");
	}

	public static void main(String[] args) throws Exception
	{
		HightailServer service = new HightailServer((JSONArray) new JSONParser().parse(new FileReader(new File(args[2], "contacts.json"), StandardCharsets.UTF_8)),
			(JSONObject) new JSONParser().parse(new FileReader(new File(args[2], "subscriptions.json"), StandardCharsets.UTF_8)));
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext("/", service::handle);
		server.start();
		System.out.println("Hightail stand-in listening on " + args[0] + ":" + args[1]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
			if (!call.matches())
			{
				send(exchange, 404, error("no such call"));
			}
			else if (call.group(1).equals("oauth2/token"))
			{
				token(exchange, query, auth);
			}
			else if (!tokens.containsKey(bearer))
			{
				send(exchange, 401, error("invalid token"));
			}
			else if (call.group(1).equals("oauth2/logout"))
			{
				tokens.remove(bearer);
				send(exchange, 200, new JSONObject());
			}
			else if (call.group(1).equals("oauth2/isTokenValid"))
			{
				send(exchange, 200, new JSONObject());
			}
			else if (call.group(1).equals("subscription"))
			{
				send(exchange, 200, accounts.get(tokens.get(bearer)[2]));
			}
			else if (call.group(1).equals("policies/organization"))
			{
				JSONObject subscription = (JSONObject) ((JSONObject) accounts.get(tokens.get(bearer)[2])).get("subscription");
				Object policies = organizations.get(subscription.get("organizationId"));
				send(exchange, policies == null ? 404 : 200, policies == null ? error("no organization") : policies);
			}
			else if (call.group(1).equals("spaces"))
			{
				createSpace(exchange);
			}
			else if (call.group(1).startsWith("search/"))
			{
				JSONArray found = new JSONArray();
				String term = query.getOrDefault("term", "").toLowerCase();
				for (Object contact : contacts)
				{
					String text = (((JSONObject) contact).get("fullName") + " " + ((JSONObject) contact).get("email")).toLowerCase();
					if (text.contains(term) && found.size() < Integer.parseInt(query.getOrDefault("size", "25")))
					{
						found.add(contact);
					}
				}
				send(exchange, found.isEmpty() ? 404 : 200, found);
			}
			else
			{
				Map<String, JSONObject> space = spaces.get(call.group(2) != null ? call.group(2) : call.group(3) != null ? call.group(3) : call.group(4));
				if (space == null)
				{
					send(exchange, 404, error("space not found"));
				}
				else if (call.group(2) != null)
				{
					upload(exchange, space);
				}
				else if (call.group(4) != null)
				{
					JSONObject file = space.get(call.group(5));
					if (file == null || !call.group(6).equals(file.get("versionId")))
					{
						send(exchange, 404, error("file not found"));
						return;
					}
					byte[] content = contents.get(call.group(6));
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, content.length);
					try (OutputStream out = exchange.getResponseBody())
					{
						out.write(content);
					}
				}
				else
				{
					JSONArray children = new JSONArray();
					children.addAll(space.values());
					send(exchange, 200, object("children", children));
				}
			}
		}
		catch (Exception e)
		{
			send(exchange, 400, error(String.valueOf(e)));
		}
		finally
		{
			exchange.close();
		}
	}

	/** An authorisation code (taken once, of a known account) or a refresh token (of the same client) for a new token pair, to a client that authenticates. */
	private void token(HttpExchange exchange, Map<String, String> query, String auth) throws IOException
	{
		String code = query.get("code");
		String refresh = query.get("refresh_token");
		String revoked = null;
		if ("refresh_token".equals(query.get("grant_type")) && refresh != null)
		{
			revoked = tokens.entrySet().stream().filter(t -> refresh.equals(t.getValue()[0]) && t.getValue()[1].equals(auth))
				.map(Map.Entry::getKey).findFirst().orElse(null);
		}
		boolean codeGrant = "authorization_code".equals(query.get("grant_type")) && code != null
			&& accounts.containsKey(code.split("-")[0]) && usedCodes.add(code);
		if (auth == null || !auth.startsWith("Basic ") || !codeGrant && revoked == null)
		{
			send(exchange, 400, error("invalid_grant"));
			return;
		}
		String account = codeGrant ? code.split("-")[0] : tokens.remove(revoked)[2];
		String access = UUID.randomUUID().toString();
		tokens.put(access, new String[] { UUID.randomUUID().toString(), auth, account });
		send(exchange, 200, object("access_token", access, "refresh_token", tokens.get(access)[0], "expires_in", 30L * 86400, "token_type", "Bearer"));
	}

	private void createSpace(HttpExchange exchange) throws Exception
	{
		JSONObject request = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		if (!"share".equals(request.get("status")) && !"approval".equals(request.get("status")))
		{
			send(exchange, 400, error("unknown space status " + request.get("status")));
			return;
		}
		String id = "sp" + UUID.randomUUID().toString().replace("-", "");
		JSONObject space = object("id", id, "name", request.get("name"), "description", request.get("description"), "status", request.get("status"),
			"type", request.get("type"), "url", id.substring(2, 12));
		spaces.put(id, new TreeMap<>());
		send(exchange, 201, space);
	}

	/** One chunk of a resumable upload (multipart: the chunk as "file", its resumable* fields); the last one makes the file. */
	private void upload(HttpExchange exchange, Map<String, JSONObject> space) throws Exception
	{
		MimeMultipart form = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Type")));
		Map<String, String> fields = new HashMap<>();
		byte[] chunk = null;
		for (int i = 0; i < form.getCount(); i++)
		{
			BodyPart part = form.getBodyPart(i);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			byte[] content = part.getInputStream().readAllBytes();
			if ("file".equals(name))
			{
				chunk = content;
			}
			else
			{
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
		}
		int total = Integer.parseInt(fields.get("resumableTotalChunks"));
		TreeMap<Integer, byte[]> chunks = uploads.computeIfAbsent(fields.get("resumableIdentifier"), k -> new TreeMap<>());
		chunks.put(Integer.valueOf(fields.get("resumableChunkNumber")), chunk);
		if (chunks.size() < total)
		{
			send(exchange, 200, object("chunks", (long) chunks.size()));
			return;
		}
		uploads.remove(fields.get("resumableIdentifier"));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (byte[] part : chunks.values())
		{
			file.write(part);
		}
		if (file.size() != Long.parseLong(fields.get("resumableTotalSize")))
		{
			send(exchange, 400, error("the chunks make " + file.size() + " bytes, not " + fields.get("resumableTotalSize")));
			return;
		}
		String fileId = "fi" + UUID.randomUUID().toString().replace("-", "");
		JSONObject uploaded = object("name", fields.get("resumableFilename"), "fileId", fileId, "versionId", "fv" + UUID.randomUUID().toString().replace("-", ""),
			"type", fields.get("resumableType"), "size", (long) file.size());
		space.put(fileId, uploaded);
		contents.put((String) uploaded.get("versionId"), file.toByteArray());
		send(exchange, 200, uploaded);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return query;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject object(Object... entries)
	{
		JSONObject object = new JSONObject();
		for (int i = 0; i < entries.length; i += 2)
		{
			object.put(entries[i], entries[i + 1]);
		}
		return object;
	}

	private static JSONObject error(String message)
	{
		return object("error", message);
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException
	{
		byte[] answer = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}
}

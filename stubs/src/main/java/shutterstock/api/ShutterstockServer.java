// Stand-in for the Shutterstock API (SHUTTERSTOCK/CONFIG SHUTTERSTOCK_API_BASE_URL), an outside HTTP service that no registry serves.
package shutterstock.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Answers the calls of the server's Shutterstock tasks from the files of its folder: subscriptions.json (the account's
 * subscriptions, each with its allotment of downloads), images.json (each image's description, keywords, categories and
 * releases) and ID.jpg (each image's file). The sign-in (v2/oauth/access_token) takes each authorisation code once and
 * issues a token; with it: v2/user/subscriptions (with the downloads left), v2/images/ID (an image's details, its size read
 * from its file), v2/images/licenses?subscription_id=ID (each image licensed takes one download of the subscription's
 * allotment and gets a download link; an image not held, another subscription or an allotment used up gets an error entry)
 * and the download of a licensed file (download/LICENCE/ID.jpg, without a token, as the links are). Downloads left and
 * licences are kept in memory (lost at each restart). Started by scripts/start.sh:
 * {@code java shutterstock.api.ShutterstockServer HOST PORT FOLDER}.
 */
public class ShutterstockServer
{
	private static final Pattern CALL = Pattern.compile(".*/(v2/oauth/access_token|v2/user/subscriptions|v2/images/licenses|v2/images/(\\w+)|download/([\\w-]+)/(\\w+)\\.jpg)");

	private final File folder;
	private final String address;
	private final Set<String> tokens = new HashSet<>();
	private final Set<String> usedCodes = new HashSet<>();
	/** subscription id: subscription (its allotment's downloads_left counting down) */
	private final Map<String, JSONObject> subscriptions = new HashMap<>();
	private final JSONObject images;
	/** licence id: image id */
	private final Map<String, String> licences = new HashMap<>();

	@SuppressWarnings("unchecked")
	private ShutterstockServer(File folder, String address) throws Exception
	{
		this.folder = folder;
		this.address = address;
		for (Object subscription : (JSONArray) parse(new File(folder, "subscriptions.json")))
		{
			subscriptions.put((String) ((JSONObject) subscription).get("id"), (JSONObject) subscription);
		}
		images = (JSONObject) parse(new File(folder, "images.json"));
	}

	public static void main(String[] args) throws Exception
	{
		ShutterstockServer service = new ShutterstockServer(new File(args[2]), "http://" + args[0] + ":" + args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext("/", service::handle);
		server.start();
		System.out.println("Shutterstock stand-in listening on " + args[0] + ":" + args[1]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (!call.matches())
			{
				send(exchange, 404, error("no such call"));
			}
			else if (call.group(1).startsWith("v2/oauth/"))
			{
				Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String code = form.get("code");
				if (!"authorization_code".equals(form.get("grant_type")) || code == null || code.isEmpty() || !usedCodes.add(code))
				{
					send(exchange, 400, error("invalid_grant"));
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(exchange, 200, object("access_token", token, "token_type", "Bearer"));
			}
			else if (call.group(3) != null)
			{
				String image = licences.get(call.group(3));
				if (image == null || !image.equals(call.group(4)))
				{
					send(exchange, 404, error("no such licence"));
					return;
				}
				byte[] file = Files.readAllBytes(new File(folder, image + ".jpg").toPath());
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				exchange.sendResponseHeaders(200, file.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(file);
				}
			}
			else if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))
			{
				send(exchange, 401, error("invalid token"));
			}
			else if (call.group(1).equals("v2/user/subscriptions"))
			{
				JSONArray data = new JSONArray();
				data.addAll(subscriptions.values());
				send(exchange, 200, object("data", data, "total_count", (long) data.size()));
			}
			else if (call.group(1).equals("v2/images/licenses"))
			{
				license(exchange, form(exchange.getRequestURI().getRawQuery()).get("subscription_id"));
			}
			else
			{
				image(exchange, call.group(2));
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

	/** An image's details: those of images.json, its size from its file. */
	@SuppressWarnings("unchecked")
	private void image(HttpExchange exchange, String id) throws IOException
	{
		JSONObject details = (JSONObject) images.get(id);
		if (details == null)
		{
			send(exchange, 404, error("Image not found"));
			return;
		}
		File file = new File(folder, id + ".jpg");
		BufferedImage image = ImageIO.read(file);
		JSONObject answer = new JSONObject(details);
		answer.putAll(object("id", id, "media_type", "image", "aspect", (double) image.getWidth() / image.getHeight(), "assets", object("huge_jpg",
			object("width", (long) image.getWidth(), "height", (long) image.getHeight(), "file_size", file.length(), "format", "jpg"))));
		send(exchange, 200, answer);
	}

	/** Licenses the request's images ({"images":[{"image_id":...}]}) for the subscription. */
	@SuppressWarnings("unchecked")
	private void license(HttpExchange exchange, String subscriptionId) throws Exception
	{
		JSONObject request = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		JSONObject subscription = subscriptions.get(subscriptionId);
		JSONArray data = new JSONArray();
		for (Object entry : (JSONArray) request.get("images"))
		{
			String id = (String) ((JSONObject) entry).get("image_id");
			JSONObject allotment = subscription == null ? null : (JSONObject) subscription.get("allotment");
			if (!images.containsKey(id))
			{
				data.add(object("image_id", id, "error", "Image not found: " + id));
			}
			else if (allotment == null)
			{
				data.add(object("image_id", id, "error", "Subscription not found: " + subscriptionId));
			}
			else if ((Long) allotment.get("downloads_left") < 1)
			{
				data.add(object("image_id", id, "error", "No downloads left in subscription " + subscriptionId));
			}
			else
			{
				allotment.put("downloads_left", (Long) allotment.get("downloads_left") - 1);
				String licence = UUID.randomUUID().toString();
				licences.put(licence, id);
				data.add(object("image_id", id, "allotment_charge", 1L, "download", object("url", address + "/download/" + licence + "/" + id + ".jpg")));
			}
		}
		send(exchange, 200, object("data", data));
	}

	private static Object parse(File file) throws Exception
	{
		try (FileReader in = new FileReader(file, StandardCharsets.UTF_8))
		{
			return new JSONParser().parse(in);
		}
	}

	private static Map<String, String> form(String raw)
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		return form;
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
		return object("message", message);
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

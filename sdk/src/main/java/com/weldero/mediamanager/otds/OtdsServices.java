package com.weldero.mediamanager.otds;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.OtdsLoginCredentials;
import com.eldanex.common.encryption.encryption.OtdsLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.otds.OtdsException;
import com.weldero.otds.client.OtdsPartition;

/**
 * Calls the OTDS authentication server over its REST interface: signs users in with their
 * credentials for this server's resource and trades a ticket for one of another
 * resource. The server's address is the OTDS/GENERAL/OTDS_BASE_URL setting, this
 * server's resource the OTDS/GENERAL/OTMM_RESOURCE_ID setting.
 */
public final class OtdsServices
{
	private static final Log log = LogFactory.getLog(OtdsServices.class);

	/** Signs in with credentials; answers a ticket. */
	static final String AUTH_URL_PATH = "otdsws/rest/authentication/credentials";
	/** Trades a ticket for a ticket of another resource. */
	static final String TICKET_FOR_RESOURCE_URL_PATH = "otdsws/rest/authentication/ticketforresource";

	private OtdsServices()
	{
	}

	/**
	 * Signs the user in to OTDS for this server's resource.
	 * @param loginName the user's OTDS name (login@domain)
	 * @return the OTDS ticket
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses the credentials or cannot be reached
	 */
	public static String requestOTMMTicketFromOtds(String loginName, String password)
		throws BaseTeamsException, OtdsException
	{
		JSONObject body = new JSONObject();
		body.put("userName", loginName);
		body.put("password", password);
		String resourceId = SystemSettingTaskHelper.getSystemSetting("OTDS", "GENERAL", "OTMM_RESOURCE_ID");
		if (StringUtils.isNotBlank(resourceId))
		{
			body.put("targetResourceId", resourceId);
		}
		log.debug("Requesting an OTDS ticket for " + loginName);
		return (String) post(AUTH_URL_PATH, body).get("ticket");
	}

	/**
	 * @return a ticket for the resource, issued against the given ticket
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses the ticket or cannot be reached
	 */
	public static String requestTicketForResource(String ticket, String resourceId)
		throws BaseTeamsException, OtdsException
	{
		JSONObject body = new JSONObject();
		body.put("ticket", ticket);
		body.put("targetResourceId", resourceId);
		return (String) post(TICKET_FOR_RESOURCE_URL_PATH, body).get("ticket");
	}

	/**
	 * Signs the user in to the configured OTDS server, for no particular resource.
	 * @return the OTDS ticket
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses the credentials or cannot be reached
	 */
	public static String requestTicketForUser(String userName, String password)
		throws BaseTeamsException, OtdsException
	{
		return requestTicketForExternalUser(
				SystemSettingTaskHelper.getSystemSetting("OTDS", "GENERAL", "OTDS_BASE_URL"), userName, password);
	}

	/**
	 * Signs the user in to the OTDS server at the given base URL.
	 * @return the OTDS ticket
	 * @throws BaseTeamsException when there is no URL
	 * @throws OtdsException when OTDS refuses the credentials or cannot be reached
	 */
	public static String requestTicketForExternalUser(String baseUrl, String userName, String password)
		throws BaseTeamsException, OtdsException
	{
		JSONObject body = new JSONObject();
		body.put("userName", userName);
		body.put("password", password);
		String url = buildUrl(baseUrl, AUTH_URL_PATH);
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
		try (CloseableHttpClient client = HttpClients.createSystem())
		{
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			JSONObject reply = parse(text);
			if (status / 100 != 2)
			{
				throw new OtdsException("OTDS answered " + status + " to " + url + ": "
						+ (reply.get("error") != null ? reply.get("error") : text), errorCode(reply));
			}
			return (String) reply.get("ticket");
		}
		catch (IOException e)
		{
			throw new OtdsException("Cannot reach OTDS at " + url + ": " + e.getMessage(), 0, e);
		}
	}

	/** The user partitions. */
	static final String PARTITIONS_URL_PATH = "otdsws/rest/partitions";
	/** A user, by its id (name@partition), under this path. */
	static final String USERS_URL_PATH = "otdsws/rest/users/";
	/** A group, by its id, under this path. */
	static final String GROUPS_URL_PATH = "otdsws/rest/groups/";
	/** Consolidates an object with its directory. */
	public static final String CONSOLIDATION_URL_PATH = "otdsws/rest/consolidation";

	/**
	 * Changes the user's own password: signs in with the old one, then sets the new one.
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses either step or cannot be reached
	 */
	public static void changeUserPassword(String loginName, String newPassword, String oldPassword)
		throws BaseTeamsException, OtdsException
	{
		JSONObject body = new JSONObject();
		body.put("oldPassword", oldPassword);
		body.put("newPassword", newPassword);
		request(requestTicketForUser(loginName, oldPassword), "PUT", userPath(loginName) + "/password", body);
	}

	/**
	 * @return the user partitions OTDS knows, by name
	 * @throws BaseTeamsException when OTDS is not configured
	 * @throws OtdsException when OTDS refuses or cannot be reached
	 */
	public static List<OtdsPartition> retrieveUserPartitions() throws BaseTeamsException, OtdsException
	{
		List<OtdsPartition> partitions = new ArrayList<OtdsPartition>();
		for (JSONObject partition : objects(adminRequest("GET", PARTITIONS_URL_PATH, null), "_partitions"))
		{
			partitions.add(new OtdsPartition((String) partition.get("name")));
		}
		return partitions;
	}

	/**
	 * Sends the request with a ticket of the OTDS administrator (the login of $TEAMS_HOME/servers/OTDS_SEC_Srv.cfg,
	 * OtdsLoginDataReader) and answers the JSON reply.
	 */
	public static JSONObject adminRequest(String method, String path, JSONObject body) throws BaseTeamsException, OtdsException
	{
		OtdsLoginCredentials admin;
		try
		{
			admin = new OtdsLoginDataReader().getOtdsAdminLoginData();
		}
		catch (IOException | EncryptionException e)
		{
			throw new BaseTeamsException("message.error.otds.request.failed", "Cannot read the OTDS administrator login: " + e, e);
		}
		return request(requestTicketForUser(admin.getUser(), admin.getPassword()), method, path, body);
	}

	/**
	 * Sends the request (GET, DELETE, PUT or POST, the last two with the JSON body) to the OTDS
	 * path with the ticket and answers the JSON reply.
	 */
	static JSONObject request(String ticket, String method, String path, JSONObject body)
		throws BaseTeamsException, OtdsException
	{
		String url = buildUrl(SystemSettingTaskHelper.getSystemSetting("OTDS", "GENERAL", "OTDS_BASE_URL"), path);
		HttpRequestBase request;
		if ("GET".equals(method))
		{
			request = new HttpGet(url);
		}
		else if ("DELETE".equals(method))
		{
			request = new HttpDelete(url);
		}
		else
		{
			HttpEntityEnclosingRequestBase withBody = "PUT".equals(method) ? new HttpPut(url) : new HttpPost(url);
			if (body != null)
			{
				withBody.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
			}
			request = withBody;
		}
		request.setHeader("OTDSTicket", ticket);
		try (CloseableHttpClient client = HttpClients.createSystem())
		{
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			JSONObject reply = parse(text);
			if (status / 100 != 2)
			{
				throw new OtdsException("OTDS answered " + status + " to " + method + " " + url + ": "
						+ (reply.get("error") != null ? reply.get("error") : text), errorCode(reply));
			}
			return reply;
		}
		catch (IOException e)
		{
			throw new OtdsException("Cannot reach OTDS at " + url + ": " + e.getMessage(), 0, e);
		}
	}

	/** The path of the user (name@partition). */
	public static String userPath(String userId)
	{
		return USERS_URL_PATH + encode(userId);
	}

	/** The path of the group. */
	public static String groupPath(String groupId)
	{
		return GROUPS_URL_PATH + encode(groupId);
	}

	private static String encode(String id)
	{
		try
		{
			return URLEncoder.encode(id, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The JSON objects of the reply's array of that name; empty when there is none. */
	public static List<JSONObject> objects(JSONObject reply, String name)
	{
		List<JSONObject> objects = new ArrayList<JSONObject>();
		Object array = reply.get(name);
		if (array instanceof JSONArray)
		{
			for (Object o : (JSONArray) array)
			{
				if (o instanceof JSONObject)
				{
					objects.add((JSONObject) o);
				}
			}
		}
		return objects;
	}

	/**
	 * Posts the JSON body to the OTDS path and answers the JSON reply.
	 */
	static JSONObject post(String path, JSONObject body) throws BaseTeamsException, OtdsException
	{
		String url = buildUrl(SystemSettingTaskHelper.getSystemSetting("OTDS", "GENERAL", "OTDS_BASE_URL"), path);
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
		try (CloseableHttpClient client = HttpClients.createSystem())
		{
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			JSONObject reply = parse(text);
			if (status / 100 != 2)
			{
				throw new OtdsException("OTDS answered " + status + " to " + url + ": "
						+ (reply.get("error") != null ? reply.get("error") : text), errorCode(reply));
			}
			return reply;
		}
		catch (IOException e)
		{
			throw new OtdsException("Cannot reach OTDS at " + url + ": " + e.getMessage(), 0, e);
		}
	}

	/**
	 * The URL of the path under the base URL.
	 * @throws BaseTeamsException when there is no base URL
	 */
	static String buildUrl(String baseUrl, String path) throws BaseTeamsException
	{
		if (StringUtils.isBlank(baseUrl))
		{
			throw new BaseTeamsException("message.error.otds.not.configured",
					"The OTDS server is not configured (setting OTDS/GENERAL/OTDS_BASE_URL).");
		}
		return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
	}

	private static JSONObject parse(String text)
	{
		if (StringUtils.isBlank(text))
		{
			return new JSONObject();
		}
		try
		{
			Object o = new JSONParser().parse(text);
			return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
		}
		catch (ParseException e)
		{
			return new JSONObject();
		}
	}

	/** The numeric OTDS error code of a reply ("errorCode"), 0 when there is none. */
	private static int errorCode(JSONObject reply)
	{
		Object code = reply.get("errorCode");
		if (code instanceof Number)
		{
			return ((Number) code).intValue();
		}
		try
		{
			return code == null ? 0 : Integer.parseInt(code.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}

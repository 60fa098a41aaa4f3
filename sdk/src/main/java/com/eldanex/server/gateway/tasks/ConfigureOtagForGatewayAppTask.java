package com.eldanex.server.gateway.tasks;

import com.eldanex.common.encryption.encryption.OtdsLoginCredentials;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.gateway.OtagConfigInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Registers this server with the application gateway through its admin REST API: logs in
 * as the gateway administrator, reuses or creates this server's trusted server entry and reads
 * the name of the gateway's OTDS resource. Returns the trusted server key and that resource name,
 * which ConfigureForGatewayAppTask stores and hands to ConfigureOtdsForGatewayAppTask.
 */
public class ConfigureOtagForGatewayAppTask extends TeamsTask<OtagConfigInfo>
{
	private static final Log log = LogFactory.getLog(ConfigureOtagForGatewayAppTask.class);

	private String _baseUrl = null;
	private String _username = null;
	private String _password = null;

	private static final BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/json");

	// Administrator login, the same request ValidateGatewayUrlAndCredentialsTask sends; the client's
	// cookie store keeps the admin session for the calls after it
	private static final String AUTH_URL_PATH = "v3/admin/auth";
	private static final String USER_NAME_PROPERTY = "userName";
	private static final String PASSWORD_PROPERTY = "password";
	private static final String ADMIN_PROPERTY = "admin";
	private static final String CLIENTDATA_PROPERTY = "clientData";
	private static final String CLIENTID_PROPERTY = "clientId";

	// Trusted servers: GET lists them (a JSON array of {name, description, key}), POST {name, description}
	// adds one and answers it with its generated key. The key is what SendPushNotificationTask sends in
	// its "key" header.
	private static final String TRUSTED_SERVERS_URL_PATH = "v3/admin/trustedservers";
	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String KEY_PROPERTY = "key";
	private static final String TRUSTED_SERVER_NAME = "OTMM";
	private static final String TRUSTED_SERVER_DESC = "Digital asset management server";

	// Gateway settings: GET lists them as a JSON array of {key, value}; the OTDS resource the gateway
	// authenticates its users against is one of them
	private static final String SETTINGS_URL_PATH = "v3/admin/settings";
	private static final String SETTING_KEY_PROPERTY = "key";
	private static final String SETTING_VALUE_PROPERTY = "value";
	private static final String OTDS_RESOURCE_SETTING_KEY = "otds.resource.name";

	public ConfigureOtagForGatewayAppTask(String baseUrl, String username, String password)
	{
		_baseUrl = baseUrl;
		_username = username;
		_password = password;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("otagBaseUrl", _baseUrl);
		// without a username the stored OTDS admin credentials are used, so a password is only required here
		if (_username != null) {
			super.assertParameterNotNull("password", _password);
		}
		if (!session.isSystemAdministrator()) {
			throw new BaseTeamsException("message.error.common.not.system.admin",
				"this method restricted to system administrators");
		}
	}

	@Override
	protected TaskResult<OtagConfigInfo> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		TaskResult<OtagConfigInfo> taskResult = new TaskResult<OtagConfigInfo>();

		if (_username == null) {
			OtdsLoginCredentials otdsLoginCredentials = ValidateGatewayUrlAndCredentialsTask.getOtdsAdminInfo();
			_username = otdsLoginCredentials.getUser();
			_password = otdsLoginCredentials.getPassword();
		}

		CloseableHttpClient httpClient = null;
		String trustedKey = null;
		String resourceName = null;

		try {
			httpClient = HttpClients.createDefault();

			try {
				executeAuthRequest(httpClient);
			}
			catch (BaseTeamsException be) {
				throw be;
			}
			catch (Exception e) {
				throw new BaseTeamsException("message.error.gateway.otag.authentication.failed",
					"Error authenticating with the application gateway", e);
			}

			try {
				trustedKey = retrieveOrCreateTrustedServerKey(httpClient);
			}
			catch (Exception e) {
				throw new BaseTeamsException("message.error.gateway.otag.trusted-server.failed",
					"Registering this server as trusted server in the application gateway failed", e);
			}
			if (StringUtils.isBlank(trustedKey)) {
				throw new BaseTeamsException("message.error.gateway.otag.trusted-server.invalid-response",
					"Error parsing the application gateway's trusted server response");
			}

			try {
				resourceName = executeRetrieveOtdsResourceNameRequest(httpClient);
			}
			catch (Exception e) {
				throw new BaseTeamsException("message.error.gateway.otag.otds-resource.failed",
					"Retrieval of the OTDS resource of the application gateway failed", e);
			}
			if (StringUtils.isBlank(resourceName)) {
				throw new BaseTeamsException("message.error.gateway.otag.otds-resource.invalid-response",
					"The application gateway's settings name no OTDS resource");
			}
		}
		finally {
			try {
				if (httpClient != null) {
					httpClient.close();
				}
			}
			catch (Exception e) {
				log.warn("Error closing httpClient", e);
			}
		}

		taskResult.setResultObject(new OtagConfigInfo(trustedKey, resourceName));
		return taskResult;
	}

	/**
	 * Logs in as the gateway administrator; a login whose "admin" flag is not true is refused.
	 */
	private void executeAuthRequest(CloseableHttpClient httpClient) throws Exception
	{
		HttpPost method = new HttpPost(new URIBuilder(constructUrl(_baseUrl, AUTH_URL_PATH)).build());
		method.setEntity(new StringEntity(createAuthRequestBody(), ContentType.APPLICATION_JSON));

		String authResponse = executeRequest(httpClient, method);
		if (log.isDebugEnabled()) {
			log.debug("OTAG Authorization response: " + authResponse);
		}

		Object isAdmin = null;
		try {
			isAdmin = ((JSONObject) parse(authResponse)).get(ADMIN_PROPERTY);
		}
		catch (Exception e) {
			throw new BaseTeamsException("message.error.gateway.otag.authentication.invalid-response",
				"Error parsing OTAG Authentication response", e);
		}
		if (!Boolean.TRUE.equals(isAdmin)) {
			throw new BaseTeamsException("message.error.gateway.otag.authentication.not-admin",
				"Supplied OTAG credentials not a system admin");
		}
	}

	/**
	 * The key of this server's trusted server entry; the entry is created when the gateway
	 * has none of that name.
	 */
	private String retrieveOrCreateTrustedServerKey(CloseableHttpClient httpClient) throws Exception
	{
		String trustedServersUrl = constructUrl(_baseUrl, TRUSTED_SERVERS_URL_PATH);

		String listResponse = executeRequest(httpClient, new HttpGet(new URIBuilder(trustedServersUrl).build()));
		if (log.isDebugEnabled()) {
			log.debug("OTAG trusted servers response: " + listResponse);
		}
		JSONArray trustedServers = (JSONArray) parse(listResponse);
		if (trustedServers != null) {
			for (Object entry : trustedServers) {
				JSONObject trustedServer = (JSONObject) entry;
				if (trustedServer != null && TRUSTED_SERVER_NAME.equals(trustedServer.get(NAME_PROPERTY))) {
					log.debug("Trusted server " + TRUSTED_SERVER_NAME + " already registered in OTAG");
					return (String) trustedServer.get(KEY_PROPERTY);
				}
			}
		}

		JSONObject body = new JSONObject();
		body.put(NAME_PROPERTY, TRUSTED_SERVER_NAME);
		body.put(DESCRIPTION_PROPERTY, TRUSTED_SERVER_DESC);
		HttpPost method = new HttpPost(new URIBuilder(trustedServersUrl).build());
		method.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

		String createResponse = executeRequest(httpClient, method);
		log.debug("Registered trusted server " + TRUSTED_SERVER_NAME + " in OTAG");
		JSONObject created = (JSONObject) parse(createResponse);
		return created == null ? null : (String) created.get(KEY_PROPERTY);
	}

	/**
	 * The value of the gateway setting that names its OTDS resource, or null when it has none.
	 */
	private String executeRetrieveOtdsResourceNameRequest(CloseableHttpClient httpClient) throws Exception
	{
		String response = executeRequest(httpClient,
			new HttpGet(new URIBuilder(constructUrl(_baseUrl, SETTINGS_URL_PATH)).build()));
		if (log.isDebugEnabled()) {
			log.debug("OTAG settings response: " + response);
		}
		JSONArray settings = (JSONArray) parse(response);
		if (settings != null) {
			for (Object entry : settings) {
				JSONObject setting = (JSONObject) entry;
				if (setting != null && OTDS_RESOURCE_SETTING_KEY.equals(setting.get(SETTING_KEY_PROPERTY))) {
					Object value = setting.get(SETTING_VALUE_PROPERTY);
					return value == null ? null : value.toString();
				}
			}
		}
		return null;
	}

	/**
	 * Sends a JSON request and returns the response body (null when there is none); any status
	 * other than 200 or 201 becomes an HttpResponseException.
	 */
	private String executeRequest(CloseableHttpClient httpClient, HttpRequestBase method) throws IOException
	{
		method.addHeader(CONTENT_TYPE_JSON_HEADER);

		ResponseHandler<String> handler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(final HttpResponse response) throws IOException {
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
					HttpEntity entity = response.getEntity();
					return entity != null ? EntityUtils.toString(entity) : null;
				}
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
		};
		return httpClient.execute(method, handler);
	}

	private static Object parse(String json) throws Exception
	{
		if (json == null) {
			return null;
		}
		return new JSONParser().parse(new StringReader(json));
	}

	private static String constructUrl(String otagUrl, String path)
	{
		StringBuilder requestUrl = new StringBuilder(otagUrl);
		if (!otagUrl.endsWith("/")) {
			requestUrl.append("/");
		}
		requestUrl.append(path);
		if (log.isDebugEnabled()) {
			log.debug("Sending OTAG request to URL: " + requestUrl.toString());
		}
		return requestUrl.toString();
	}

	/**
	 * Body shape: {"userName":..., "password":..., "clientData":{"clientId":<random UUID>}}.
	 */
	private String createAuthRequestBody()
	{
		JSONObject rootObject = new JSONObject();
		rootObject.put(USER_NAME_PROPERTY, _username);
		rootObject.put(PASSWORD_PROPERTY, _password);

		JSONObject subObject = new JSONObject();
		subObject.put(CLIENTID_PROPERTY, UUID.randomUUID().toString());
		rootObject.put(CLIENTDATA_PROPERTY, subObject);

		return rootObject.toString();
	}
}

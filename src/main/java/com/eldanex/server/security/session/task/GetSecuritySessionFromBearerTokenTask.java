package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.ClientApplication;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Retrieve a new SecuritySession representing a successfully completed login
 * for an existing security user -- based on an OAuth 2 bearer token.
 * 
 */
public class GetSecuritySessionFromBearerTokenTask extends LoginUserTask
{
	private static final Log log = LogFactory // NOPMD
			.getLog(GetSecuritySessionFromBearerTokenTask.class);

	private String _bearerToken;

	/* The standard prefix on all bearer tokens */
	private static final String BEARER_TOKEN_PREFIX = "Bearer ";

	/* The URL path to perform authorization processing */
	private static final String AUTH_URL_PATH = "otdsws/rest/authentication/oauth/tokeninfo"; 

	private static final BasicHeader CONTENT_TYPE_JSON_HEADER = new BasicHeader(
			"Content-Type", "application/json");

	private static final String TOKEN_PROPERTY = "token";
	private static final String RESOURCE_ID_PROPERTY = "resourceId";
	private static final String USER_PROPERTY = "user";

	/**
	 * Constructor
	 * 
	 * @param bearerToken
	 * 					- The OAuth 2 bearer token, provided by the identity
	 * 					  provider, which specifies who the user is.  The string
	 * 					  should start with Bearer.
	 * @param clientApplication
	 * 					- The type of client application that requested this
	 * 					  login.  Required parameter.
	 */
	public GetSecuritySessionFromBearerTokenTask (String bearerToken,
			ClientApplication clientApplication)
	{
		// Inner task will perform login-ID-based login
		super(null, null, clientApplication);

		_bearerToken = bearerToken;
	}

	@Override
	protected TaskResult<SecuritySession> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>getSecuritySessionFromBearerTokenTask");

		// If valid, the passed in bearer token will start with a prefix that
		// must be removed in order to use the token internally
		String parsedToken = parseBearerToken();

		// Configured OTDS URL and resource ID are needed for authorization
		String otdsBaseUrl = getOtdsURL();
		// Both settings are read before any HTTP call, so a missing configuration fails quickly
		// with its own error.
		String otmmResourceId = getOtmmResourceId();

		CloseableHttpClient httpClient = null;
		String userId = null;
		try
		{
			httpClient = HttpClients.createDefault();
			URIBuilder builder = new URIBuilder(constructAuthUrl(otdsBaseUrl));
			userId = executeAuthRequest(parsedToken, otmmResourceId, httpClient,
					builder);
		}
		catch (Exception e)
		{
			throw new BaseTeamsException(
					"message.error.gateway.otds.authentication.failed",
					"Error authenticating with OpenText Directory Service server",
					e);
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					httpClient.close();
				}
				catch (IOException e)
				{
					log.debug("Unable to close the directory service HTTP client", e);
				}
			}
		}

		// A response with no entity, no user object or a blank id ends up here.
		if (StringUtils.isBlank(userId))
		{
			throw new BaseTeamsException(
					"message.error.gateway.otds.authentication.invalid-response",
					"Error parsing OTDS Authentication response");
		}

		// Inject the user ID into the parent task (based on auth response)
		super.setLoginId(userId);

		// So that inner task will not need a password
		super.setSkipPasswordCheck(true);

		// Complete successfully authenticated user login (like the
		// super class would do)
		TaskResult taskResult = super.executeTask(request, session);
		log.trace(">>getSecuritySessionFromBearerTokenTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Only null is rejected here. The prefix and an empty value are checked later in
		// parseBearerToken.
		assertParameterNotNull("bearerToken", _bearerToken);
	}

	/**
	 * Post the token to the OTDS authorization endpoint and extract the user
	 * ID from the response.
	 * 
	 * @param httpClient
	 * @param builder
	 * @return The user ID, or null if the response contains none
	 * @throws Exception
	 */
	private String executeAuthRequest(String parsedToken,
			String otmmResourceId, CloseableHttpClient httpClient,
			URIBuilder builder) throws Exception // NOPMD
	{
		String userId = null;

		HttpPost method = new HttpPost(builder.build());

		// Add JSON content-type to method
		method.addHeader(CONTENT_TYPE_JSON_HEADER);

		HttpEntity requestBodyEntity = new StringEntity(createAuthRequestBody(
				parsedToken, otmmResourceId), ContentType.APPLICATION_JSON);

		method.setEntity(requestBodyEntity);

		// Execute OTDS request and save response message
		ResponseHandler<String> myHandler = new ResponseHandler<String>()
		{

			@Override
			public String handleResponse(final HttpResponse response)
					throws IOException // NOPMD
			{
				// Any status other than 200, including other 2xx codes, is thrown and turned into
				// the authentication-failed error.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					throw new HttpResponseException(response.getStatusLine()
							.getStatusCode(), response.getStatusLine()
							.getReasonPhrase());
				}

				if (response.getEntity() == null)
				{
					return null;
				}

				return EntityUtils.toString(response.getEntity());
			}

		};

		String authResponseString = httpClient.execute(method, myHandler);

		if (log.isDebugEnabled())
		{
			// The whole OTDS response body is logged at debug level.
			log.debug("OTDS Authorization response: " + authResponseString);
		}

		if (authResponseString != null)
		{
			StringReader reader = new StringReader(authResponseString);
			JSONParser parser = new JSONParser();
			JSONObject authResponseJson = (JSONObject) parser.parse(reader);
			if (authResponseJson != null)
			{
				JSONObject userJson = (JSONObject) authResponseJson
						.get(USER_PROPERTY);
				if (userJson != null)
				{
					String userIdString = userJson.get("id").toString();
					// User ID has the form userId@realm.  Need
					// to extract just the userId.
					userId = userJson.get("id")
							.toString()
							.substring(0, userIdString.lastIndexOf("@"));
				}
			}
		}
		return userId;
	}

	/**
	 * Construct a JSON representation of the authorization request body.
	 * 
	 * @param parsedToken
	 * @param otmmResourceId
	 * @return
	 */
	private String createAuthRequestBody(String parsedToken,
			String otmmResourceId)
	{
		JSONObject json = new JSONObject();
		json.put(TOKEN_PROPERTY, parsedToken);
		json.put(RESOURCE_ID_PROPERTY, otmmResourceId);
		if (log.isDebugEnabled())
		{
			log.debug("OTDS Authentication request for resource ID: " + otmmResourceId);
		}

		return json.toString();
	}

	/**
	 * Construct the URL for sending the authorization request
	 * 
	 * @param otagUrl
	 * 				- The configured URL that points to the root of the
	 * 				  OpenText Directory Service server
	 * @return
	 */
	private String constructAuthUrl(String otagUrl)
	{
		StringBuilder requestUrl = new StringBuilder(otagUrl);
		if (otagUrl.endsWith("/"))
		{
			requestUrl.append(AUTH_URL_PATH);
		}
		else
		{
			requestUrl.append("/");
			requestUrl.append(AUTH_URL_PATH);
		}
		if (log.isDebugEnabled())
		{
			log.debug("Sending OTDS Authentication request to URL: " + requestUrl.toString());
		}

		return requestUrl.toString();
	}

	/**
	 * @return The base URL to be used of the configured OTDS server.
	 */
	private String getOtdsURL() throws BaseTeamsException
	{
		// First check internal OTDS base URL
		String otdsUrl = SystemSettingTaskHelper.getSystemSetting("OTDS",
				"GENERAL", "INTERNAL_OTDS_BASE_URL");
		if (StringUtils.isBlank(otdsUrl))
		{
			// If not configured, try external OTDS base URL
			otdsUrl = SystemSettingTaskHelper.getSystemSetting("OTDS",
					"GENERAL", "OTDS_BASE_URL");
		}
		if (StringUtils.isBlank(otdsUrl))
		{
			// Throw an exception if the preference was not defined.
			throw new BaseTeamsException(
					"message.error.gateway.otds.baseurl.not-configured",
					"OTDS base URL not configured");
		}

		return otdsUrl;
	}

	/**
	 * @return The configured OTMM resource ID, if any
	 * @throws BaseTeamsException
	 */
	private String getOtmmResourceId() throws BaseTeamsException
	{
		String otmmResourceId = SystemSettingTaskHelper
				.getSystemSetting("OTDS", "GENERAL", "OTMM_RESOURCE_ID");
		if (StringUtils.isBlank(otmmResourceId))
		{
			// Throw an exception if the resource ID was not defined.
			throw new BaseTeamsException(
					"message.error.security.missing.tresource.entry",
					"Failed to locate preference: OTMM_RESOURCE_ID");
		}

		return otmmResourceId;
	}

	/**
	 * 
	 * @return The bearer token, if it is valid, with the leading "Bearer "
	 *         prefix removed.
	 * @throws BaseTeamsException
	 */
	private String parseBearerToken() throws BaseTeamsException
	{
		// Bearer token is valid only if the string starts with "Bearer "
		if (!_bearerToken.startsWith(BEARER_TOKEN_PREFIX))
		{
			throw new BaseTeamsException(
					"message.error.security.login.invalid.bearer.token",
					"Bearer token does not start with required prefix");
		}

		// Now return the bearer token without its required leading prefix
		String parsedBearerToken = _bearerToken.substring(BEARER_TOKEN_PREFIX
				.length(), _bearerToken.length());
		// A token made only of whitespace after the prefix is rejected as well.
		if (StringUtils.isBlank(parsedBearerToken))
		{
			throw new BaseTeamsException(
					"message.error.security.login.invalid.bearer.token",
					"Bearer token contains no data following required prefix");
		}

		return parsedBearerToken;
	}

}

/*
 * Exchanges an OAuth authorization code for Shutterstock tokens and stores them. executeTask reads
 * the cached client credentials and opens a fresh HTTP client. executeAuthRequest then posts a
 * form with the client id, secret, grant type, expiry flag and code to the token endpoint and
 * parses the JSON reply. The parsed tokens are saved by running AddShutterstockTokensTask within
 * the same request and session, which also caches them for this session.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.shutterstock.ShutterstockCredentials;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.utils.ShutterstockUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 
 * Task to generate new tokens to connect with Shutterstock
 * 
 *
 */
public class GenerateShutterstockTokensTask extends TeamsTask<Void> {
	private static final Log log = LogFactory.getLog(GenerateShutterstockTokensTask.class);

	private static final String SS_ENDPOINT = "v2/oauth/access_token";
	private static final String SS_GRANT_TYPE_PARAM_NAME = "grant_type";
	private static final String SS_GRANT_TYPE_PARAM_VALUE = "authorization_code";
	private static final String SS_TOKEN_EXPIRY_NAME = "expires";
	private static final String SS_TOKEN_EXPIRY_VALUE = "false";
	private static final String SS_CODE_PARAM_NAME = "code";
	
	private static final String SS_CLIENT_ID = "client_id";
	private static final String SS_CLIENT_SECRET = "client_secret";
	private static final String SS_REDIRECT_PARAM_NAME = "redirect_uri";
	
	private String _code = null;

	public GenerateShutterstockTokensTask(String code) {
		_code = code;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only null is rejected here; an empty code still reaches the HTTP request.
		assertParameterNotNull(SS_CODE_PARAM_NAME, _code);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		TaskResult<Void> taskResult = new TaskResult<Void>();
		CloseableHttpClient httpClient = null; 
		ShutterstockCredentials credentials = ShutterstockUtils.retrieveCachedCredentials(request, securitySession);
		
		ShutterstockOauthTokens tokens = null;
		try {
			httpClient = HttpClients.createDefault();
			tokens = executeAuthRequest(httpClient, credentials, securitySession);
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.shutterstock.authorization.failed", "Error authenticating with Shutterstock", e);
		} finally {
			// Closing runs on success and failure alike. A close error is only logged, so it
			// cannot replace the result or the exception being thrown.
			try {
				if(httpClient!=null) {
					httpClient.close();
				}
			} catch(Exception e) {
				log.warn("Error closing httpClient", e);
			}
		}
		// A null parse result is treated as an authorization failure, and nothing is stored or
		// cached.
		if(tokens!=null) {
			AddShutterstockTokensTask addTask = new AddShutterstockTokensTask(tokens);
			addTask.execute(request, securitySession);
		} else {
			throw new BaseTeamsException("message.error.shutterstock.authorization.failed", "Unable to parse response from Shutterstock");
		}

		return taskResult;
	}

	private ShutterstockOauthTokens executeAuthRequest(CloseableHttpClient httpClient, ShutterstockCredentials credentials, SecuritySession securitySession) throws Exception {
		ShutterstockOauthTokens tokens = null;
		// The time is taken before the request is sent and handed to the parser, so any time
		// derived from it is no later than when the server answered.
		Calendar now = Calendar.getInstance();
		String uri = ShutterstockUtils.constructUrl(ShutterstockUtils.getShutterstockBaseUrl(), SS_ENDPOINT);
		HttpPost httpPost = new HttpPost(uri);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(SS_CLIENT_ID, credentials.getClientId()));
		params.add(new BasicNameValuePair(SS_CLIENT_SECRET, credentials.getClientSecret()));
		params.add(new BasicNameValuePair(SS_GRANT_TYPE_PARAM_NAME, SS_GRANT_TYPE_PARAM_VALUE));
		params.add(new BasicNameValuePair(SS_TOKEN_EXPIRY_NAME, SS_TOKEN_EXPIRY_VALUE));
		params.add(new BasicNameValuePair(SS_CODE_PARAM_NAME, _code));
		httpPost.setEntity(new UrlEncodedFormEntity(params));
		// Proxy settings are applied to this request object after the form entity is set and
		// before execution.
		ShutterstockUtils.setHttpProxyConfiguration(httpPost);
		
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(final HttpResponse response) throws IOException {
				// Only status 200 counts as success. Any other code, even another 2xx, logs the
				// body at error level and throws HttpResponseException with the status and reason
				// phrase.
				if (response.getStatusLine().getStatusCode() != 200) {
					if (response.getEntity() != null) {
						log.error(EntityUtils.toString(response.getEntity()));
					}
	
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}
	
				// A 200 reply without an entity yields a null string for the parser.
				return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
			}
		};

		String authResponseString = httpClient.execute(httpPost, myHandler);
		
		// The response carries the access and refresh tokens, so only its presence is logged
		if (log.isDebugEnabled()) {
			log.debug("Shutterstock Authorization response received: " + (authResponseString != null));
		}
		
		tokens = ShutterstockUtils.parseShutterstockTokensJson(authResponseString, now, securitySession);
		
		return tokens;
	}
}

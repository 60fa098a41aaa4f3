/*
 * Decides whether the current user's Hightail access token can still be used, refreshing it when
 * needed, and returns a TokenValidation. If no tokens are cached, it returns an invalid result
 * carrying the client id and redirect URL. If the token expires within a day, it refreshes
 * straight away; otherwise it calls isTokenValid and refreshes when that call reports a non-200
 * status. A successful refresh is saved through UpdateOauthTokensTask, while a failed one deletes
 * the stored tokens and marks the result invalid. A valid result gets subscription info from
 * RetrieveHightailSubscriptionInfoTask, using the newest tokens.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailCredentials;
import com.eldanex.hightail.SubscriptionInfo;
import com.eldanex.hightail.TokenValidation;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ValidateTokenTask extends TeamsTask<TokenValidation>{
	
	private static final Log 	log 				 = LogFactory.getLog(ValidateTokenTask.class);
	
	private static final String HT_TOKEN_VALID_API = "api/v1/oauth2/isTokenValid";
	private static final String HT_TOKEN_REFRESH_API = "api/v1/oauth2/token";
	private static final String HT_GRANT_TYPE_PARAM_NAME = "grant_type";
	private static final String HT_GRANT_TYPE_PARAM_VALUE = "refresh_token";
	private static final String HT_REFRESH_TOKEN_PARAM_NAME = "refresh_token";
	/**
	 * 86400 seconds is 24 hours; tokens expiring sooner than this are refreshed without checking
	 * them first.
	 */
	private static final int	SECONDS_IN_DAY = 86400;
	
	@Override
	protected TaskResult<TokenValidation> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		
		TaskResult<TokenValidation> taskResult = new TaskResult<TokenValidation>();
		// The result starts out valid and changes only when a refresh returns no tokens.
		TokenValidation validationResult = new TokenValidation(true);
		
		//Retrieve tokens from cache
		HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request,securitySession);
		// The credentials are read even when the tokens are missing, because the invalid result
		// needs their client id.
		HightailCredentials credentials = HightailUtils.retrieveCachedCredentials(request,securitySession);
	
		if(currentTokens == null) {
			taskResult.setResultObject(constructInvalidResult(credentials));
			// Returning early skips both the token deletion and the subscription lookup.
			return taskResult;
		}
		
		HightailOauthTokens newTokens = null;
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClients.createDefault();
			
			// For example, an expiry 10 hours away falls inside the one-day window, so the token
			// is refreshed without calling isTokenValid.
			boolean tokenValid = true;
			
			//If the expiry date is close enough, we don't need to call the isTokenValid API
			if(expiryDateTooClose(currentTokens.getExpiryDate())) {
				tokenValid = false;
			} else {
				tokenValid = executeTokenValidRequest(httpClient, currentTokens, securitySession);
			}
			
			if(!tokenValid) {
				newTokens = executeTokenRefreshRequest(httpClient, 
					credentials, currentTokens, securitySession);
				// No tokens back from the refresh means it failed, for instance after an HTTP
				// error that was swallowed.
				if(newTokens == null) {
					validationResult = constructInvalidResult(credentials);
				} else {
					// The refreshed tokens are saved and cached before the subscription lookup
					// below uses them.
					UpdateOauthTokensTask updateTask = new UpdateOauthTokensTask(newTokens);
					updateTask.execute(request, securitySession);
				}
			}
		} catch(Exception e) {
			// Exceptions from the nested update task are wrapped here too; error statuses from the
			// isTokenValid and refresh calls are handled inside their helpers and do not reach
			// this point.
			throw new BaseTeamsException("message.error.hightail.token-validation.failed","Error validating Hightail token", e);
		} finally {
			try {
				if(httpClient != null) {
					httpClient.close();
				}
			} catch(Exception e) {
				log.warn("Error closing httpClient", e);
			}
		}
		
		// An invalid result at this point always comes from a failed refresh, and the user's
		// stored tokens are then deleted.
		if(!validationResult.isValid() && currentTokens != null) {
			DeleteOauthTokensTask deleteTask = new DeleteOauthTokensTask(securitySession.getUserId());
			deleteTask.execute(request, securitySession);
		}
		
		if(validationResult.isValid()) {
			RetrieveHightailSubscriptionInfoTask retrieveTask = null;
			// Refreshed tokens are preferred because the old access token either failed validation
			// or was about to expire.
			if(newTokens != null) {
				retrieveTask = new RetrieveHightailSubscriptionInfoTask(newTokens);
			} else {
				retrieveTask = new RetrieveHightailSubscriptionInfoTask(currentTokens);			
			}
			
			TaskResult<SubscriptionInfo> retrieveResult = retrieveTask.execute(request, securitySession);
			validationResult.setSubscriptionInfo(retrieveResult.getResultObject());
		}
		
		taskResult.setResultObject(validationResult);
		return taskResult;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)throws BaseTeamsException {}
	
	/**
	 * The invalid result carries the client id and the value of getOtmmRedirectUrl.
	 */
	private TokenValidation constructInvalidResult(HightailCredentials credentials) {
		return new TokenValidation(false, credentials.getClientId(), HightailUtils.getOtmmRedirectUrl());
	}
	
	@SuppressWarnings("resource")
	private boolean executeTokenValidRequest(CloseableHttpClient httpClient, HightailOauthTokens tokens, 
			SecuritySession securitySession) throws Exception {	
		
		// Only an HttpResponseException turns this false; other I/O errors propagate to
		// executeTask and fail the whole task.
		boolean tokenValid = true;
		
		URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_TOKEN_VALID_API));
		HttpGet method = new HttpGet(builder.build());
		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
		HightailUtils.setHttpProxyConfiguration(method);
		
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws 
					IOException {
				int statusCode = response.getStatusLine().getStatusCode();
				
				// The handler throws for every non-200 status but logs only non-401 ones, since
				// 401 is the normal answer for an expired token.
				if(statusCode != HttpStatus.SC_OK) {
					//A status code of 401 means the token is not valid
					if(statusCode != HttpStatus.SC_UNAUTHORIZED) {
						String errorResponseString = null;
						if(response.getEntity() != null) {
							errorResponseString = EntityUtils.toString(response.getEntity());
						}
						log.error("Unexpected HTTP status code returned from isValidToken Hightail API call [" + statusCode + "], message body [" + errorResponseString + "]");
					}
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}
				
				// The response body is ignored; only the status decides validity.
				return null;
			}
		};
		
		try {
			httpClient.execute(method, myHandler);
		} catch(HttpResponseException hre) {
			tokenValid = false;
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Hightail isTokenValid response: " + tokenValid);
		}
		
		return tokenValid;
	}
	
	@SuppressWarnings("resource")
	private HightailOauthTokens executeTokenRefreshRequest(CloseableHttpClient httpClient, HightailCredentials credentials,
			HightailOauthTokens oldTokens, SecuritySession securitySession) throws Exception {
		
		HightailOauthTokens newTokens = null;
		// The time is taken before the request is sent and passed to the parser together with the
		// response.
		Calendar now = Calendar.getInstance();
		
		URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_TOKEN_REFRESH_API));
		// The grant type and refresh token go in the URL query string, giving
		// token?grant_type=refresh_token&refresh_token=<token>.
		builder.addParameter(HT_GRANT_TYPE_PARAM_NAME, HT_GRANT_TYPE_PARAM_VALUE);
		builder.addParameter(HT_REFRESH_TOKEN_PARAM_NAME, oldTokens.getRefreshToken());
		HttpPost method = new HttpPost(builder.build());
		// The refresh uses basic authorization built from the client credentials, not the bearer
		// token.
		method.addHeader("Authorization", HightailUtils.getBasicAuthenticationValue(credentials));
		method.addHeader(HightailUtils.CONTENT_TYPE_FORM_URLENCODED_HEADER);
		
		HightailUtils.setHttpProxyConfiguration(method);
		
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws 
					IOException {
				int statusCode = response.getStatusLine().getStatusCode();

				if(statusCode != HttpStatus.SC_OK) {
					String errorResponseString = null;
					if(response.getEntity() != null) {
						errorResponseString = EntityUtils.toString(response.getEntity());
					}
					log.error("Unable to refresh access token through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}
				
				if(response.getEntity() == null) {
					return null;
				} else {
					return EntityUtils.toString(response.getEntity());
				}
			}
		};
		
		String refreshResponseString = null;
		try {
			// If the handler rejects the status, the exception is dropped and the response string
			// stays null, and that null is passed to the parser.
			refreshResponseString = httpClient.execute(method, myHandler);
		} catch(HttpResponseException e) {
			//Ignore. The calling code will detect if the refresh attempt failed.
		}
		
		if(log.isDebugEnabled()) {
			// Only whether a body arrived is logged, never the token values themselves.
			log.debug("Hightail refresh token response received: " + (refreshResponseString != null));
		}
		
		newTokens = HightailUtils.parseHightailTokensJson(refreshResponseString, now, securitySession);
	
		return newTokens;
	}
	
	/**
	 * Returns true when the expiry is earlier than one day from now; an expiry exactly at that
	 * cutoff returns false.
	 */
	private boolean expiryDateTooClose(Date expiryDate) {
		Calendar cutoff = Calendar.getInstance();
		cutoff.add(Calendar.SECOND, SECONDS_IN_DAY);
		Calendar expiry = Calendar.getInstance();
		expiry.setTime(expiryDate);
		// A positive compareTo means the cutoff lies after the expiry, so the token will expire
		// within the window.
		if(cutoff.compareTo(expiry) > 0) {
			return true;
		} else {
			return false;
		}
	}
}

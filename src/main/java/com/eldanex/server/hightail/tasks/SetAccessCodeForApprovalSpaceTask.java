/*
 * Sends a PUT to the Hightail spaces API to set the access code of one space. executeTask looks up
 * the cached OAuth tokens and then opens a default HTTP client. It passes the client to
 * executeSetAccesscodeForApprovalRequestImpl and closes the client in a finally block. The helper
 * builds the space URL, adds bearer authorization, proxy settings and the JSON body from
 * createSetAccesscodeForApprovalRequestBody, and accepts only 200 or 201 responses. Any failure
 * after the token check reaches the caller as a BaseTeamsException, and on success the returned
 * TaskResult carries no object.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;

public class SetAccessCodeForApprovalSpaceTask extends TeamsTask<Void>{
	
	private static final Log 	log 				 =LogFactory.getLog(SetAccessCodeForApprovalSpaceTask.class);
	/**
	 * The trailing slash lets the space id be appended straight after it as the last path segment.
	 */
	private static final String HT_SET_ACCESS_CODE_APPROVAL_API_BASE = "api/v1/spaces/";
	private static final String	ACCESS_CODE_PROPERTY				 = "accessCode";
	
	/**
	 * Both values come only from the constructor and must be non-null, as
	 * validateRequestAndParameters checks.
	 */
	private String _spaceId=null;
	private String _accessCode=null;
	
	public SetAccessCodeForApprovalSpaceTask(String spaceId, String accessCode) {
		this._spaceId=spaceId;
		this._accessCode=accessCode;
	}
	
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		
		TaskResult<Void> taskResult = new TaskResult<Void>();
		
		//Retrieve tokens from cache
		CloseableHttpClient httpClient = null;
		// The token check happens before the try block, so a missing token throws this exception
		// unwrapped and no HTTP client is ever created.
		HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request,securitySession);
		if(currentTokens == null) {
			throw new BaseTeamsException("message.error.hightail.tokens.not-found","Hightail access token not found.");
		}
		
		try {
			httpClient = HttpClients.createDefault();
			// Set Accesscode for Approval
			executeSetAccesscodeForApprovalRequestImpl(httpClient, currentTokens);
			
		} catch(Exception e) {
			throw new BaseTeamsException("message.error.hightail.space-send-approval.failed","Error associating users with Hightail space", e);
		} finally {
			// A failure to close is only logged, so it cannot replace the task's own result or
			// exception.
			try {
				if(httpClient != null) {
					httpClient.close();
				}
			} catch(Exception e) {
				log.warn("Error closing httpClient", e);
			}
		}
		
		return taskResult;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("spaceId",_spaceId);
		assertParameterNotNull("accessCode",_accessCode);
	}
	
	@SuppressWarnings("resource")
	private void executeSetAccesscodeForApprovalRequestImpl(CloseableHttpClient httpClient, 
			HightailOauthTokens tokens) throws Exception {
		
		StringBuilder url=new StringBuilder();
		url.append( HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SET_ACCESS_CODE_APPROVAL_API_BASE) );
		// The space id is appended as given, with no encoding, so the caller must supply a value
		// that is valid in a URL path.
		url.append(this._spaceId);
		
		URIBuilder builder = new URIBuilder(url.toString());
		
		HttpPut method = new HttpPut(builder.build());
		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
		method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
		// The body is sent as a JSON string entity; the content-type header added just above also
		// declares JSON.
		HttpEntity requestBodyEntity = new StringEntity(createSetAccesscodeForApprovalRequestBody(), ContentType.APPLICATION_JSON);
		method.setEntity(requestBodyEntity);		
		HightailUtils.setHttpProxyConfiguration(method);
		
		// The handler turns every status other than 200 or 201 into an HttpResponseException after
		// logging the response body, and otherwise returns the body text or null when there is
		// none.
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws 
					IOException {
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
					String errorResponseString = null;
					if(response.getEntity() != null) {
						errorResponseString = EntityUtils.toString(response.getEntity());
					}
					log.error("Unable to set access code for approvals through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}
				
				
				if(response.getEntity() == null) {
					return null;
				} else {
					return EntityUtils.toString(response.getEntity());
				}
			}
		};
		
		String responseString = null;
		// The response string is used only for the debug log below, so a successful call needs no
		// particular body.
		responseString = httpClient.execute(method, myHandler);
	
		
		if(log.isDebugEnabled()) {
			log.debug("Hightail set access code for approvals response: " + responseString);
		}		
		
	}
	
	@SuppressWarnings("unchecked")
	private String createSetAccesscodeForApprovalRequestBody() {
		JSONObject accesscodeObject = new JSONObject();
		// For an access code of 1234 this produces the body {"accessCode":"1234"}.
		accesscodeObject.put(ACCESS_CODE_PROPERTY, _accessCode);
		
		if(log.isDebugEnabled()) {
			log.debug("Set Access Code for Approvals request body created");
		}
		
		return accesscodeObject.toString();
	}
}

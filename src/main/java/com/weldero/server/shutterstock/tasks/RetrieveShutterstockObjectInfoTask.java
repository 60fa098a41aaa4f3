/*
 * Fetches the Shutterstock API description of one image or video and returns it as raw JSON text
 * inside an ObjectInfo. The caller's cached OAuth tokens are required, and without them the task
 * fails before any request is made. executeTask picks the images or videos endpoint from the media
 * type. executeInfoRequest then builds the GET with language and view parameters, bearer
 * authorization and proxy settings, plus a response handler that accepts only status 200. The HTTP
 * client is created per call and closed in a finally block.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.shutterstock.ObjectInfo;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.utils.ShutterstockUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class RetrieveShutterstockObjectInfoTask extends TeamsTask<ObjectInfo>{

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	
	private static final Log log = LogFactory.getLog(RetrieveShutterstockObjectInfoTask.class);
	
	/**
	 * These are relative API paths: the object id is appended after a slash, and the result is
	 * resolved against the Shutterstock base URL.
	 */
	private static final String SS_IMAGE_INFO_API = "v2/images";
	private static final String SS_VIDEO_INFO_API = "v2/videos";
	
	private static final String SS_ACCEPT_PARAM_NAME = "Accept";
	private static final String SS_ACCEPT_PARAM_VALUE = "application/json"; 
	private static final String SS_LANG_PARAM_NAME = "language";
	private static final String SS_VIEW_PARAM_NAME = "view";
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	
	private static final String DEF_LANG_PARAM_VALUE = "en";
	/**
	 * The view parameter is always sent with this value; only the language can be chosen by the
	 * caller.
	 */
	private static final String DEF_VIEW_PARAM_VALUE = "full";
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	
	private String _shutterstockId = null;
	private String _mediaType = null;
	/**
	 * Optional; null means the request uses the default language.
	 */
	private String _languageCode = null;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	
	public RetrieveShutterstockObjectInfoTask(String shutterstockId, String mediaType, String languageCode) {
		this._shutterstockId = shutterstockId;
		this._mediaType = mediaType;
		this._languageCode = languageCode;
	}
	
	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("shutterstockId", _shutterstockId);
		assertParameterNotNull("mediaType", _mediaType);
	}

	@Override
	protected TaskResult<ObjectInfo> executeTask(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
				
		TaskResult<ObjectInfo> taskResult = new TaskResult<ObjectInfo>();
		
		ObjectInfo result = new ObjectInfo();
		// Id and type are set before the request so they are present in the result even when the
		// response body is null.
		result.setObjectId(_shutterstockId);
		result.setObjectType(_mediaType);
		
		ShutterstockOauthTokens currentTokens = 
				ShutterstockUtils.retrieveCachedTokens(request, securitySession);
		if (currentTokens == null) {
			String msg = "Shutterstock access token not found.";
			throw new BaseTeamsException("message.error.shutterstock.logout" +
					".failed", msg);
		}
		
		//Retrieve the object info for the media type
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClients.createDefault();
			String apiResponse = null;
			// Media type matching ignores case, so Image and VIDEO are accepted too.
			if ("image".equalsIgnoreCase(_mediaType)) {
				apiResponse = executeInfoRequest(
						httpClient, currentTokens, SS_IMAGE_INFO_API, securitySession);
				result.setObjectInfo(apiResponse);
			} else if ("video".equalsIgnoreCase(_mediaType)) {
				apiResponse = executeInfoRequest(
					httpClient, currentTokens, SS_VIDEO_INFO_API, securitySession);
				result.setObjectInfo(apiResponse);
			} else {
				String msg = "Unsupported object type";
				// This exception is thrown inside the try, so the catch below rewraps it with the
				// generic object-info message and keeps it as the cause.
				throw new BaseTeamsException("message.error.shutterstock." +
					"object-info.failed", msg);
			}
		} catch(Exception ex) {
			throw new BaseTeamsException("message.error.shutterstock." +
				"object-info.failed", "Error returning Shutterstock " +
				"object info", ex);
		} finally {
			// A close failure is only logged, so it cannot replace the result or an exception
			// already thrown.
			try {
				if (httpClient != null) {
					httpClient.close();
				}
			} catch(Exception ex) {
				log.warn("Error closing httpClient", ex);
			}		
		}
		
		taskResult.setResultObject(result);
		
		return taskResult;
	}
	
	/**
	 * Returns the response body for status 200, or null when the body is missing or the server
	 * answers with another status; other I/O failures propagate to executeTask. For id 123, type
	 * image and no language, the path is v2/images/123 with the query language=en and view=full.
	 */
	private String executeInfoRequest(
			CloseableHttpClient httpClient, ShutterstockOauthTokens tokens,
			String baseUrl, SecuritySession securitySession)
			throws Exception {
		
		String apiResponse = null;
		
		//REST Get
        URIBuilder builder = new URIBuilder(ShutterstockUtils.constructUrl(
			ShutterstockUtils.getShutterstockBaseUrl(),
			baseUrl + "/" + _shutterstockId));
        
        //Set default lang parameter if not set
        if (_languageCode == null) {
        	builder.addParameter(SS_LANG_PARAM_NAME, DEF_LANG_PARAM_VALUE);
        } else {
        	builder.addParameter(SS_LANG_PARAM_NAME, _languageCode);
        }
        
        //Set default view parameter
		builder.addParameter(SS_VIEW_PARAM_NAME, DEF_VIEW_PARAM_VALUE);
		
        HttpGet method = new HttpGet(builder.build());
        method.addHeader(SS_ACCEPT_PARAM_NAME, SS_ACCEPT_PARAM_VALUE);
        method.addHeader("Authorization", ShutterstockUtils.getBearerAuthenticationValue(tokens));
		ShutterstockUtils.setHttpProxyConfiguration(method);

        //Create a response handler
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {

            @Override
            public String handleResponse(final HttpResponse response)
                    throws IOException {

                //Explicitly check that 200 OK (all else will throw an exception!)
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {

                    //Check that the entity message isn't empty
                    HttpEntity tokenJsonMessage = response.getEntity();
                    // A 200 response with no entity yields null rather than an error.
                    if (tokenJsonMessage == null) {
                        return null;
                    }
                    else {
                        return EntityUtils.toString(tokenJsonMessage);
                    }
                }
                else
				{
                    //Unauthorized responses are not logged
                    if (statusCode != 401) {
                        //Try to parse the error message before continuing, for logging purposes
                        String errorResponseString = null;
                        // For statuses other than 401, the body is read, if present, only so it
                        // can be logged alongside the status code.
                        if (response.getEntity() != null) {
                            errorResponseString = EntityUtils.toString(response.getEntity());
                        }
                        log.error("Unexpected HTTP status code returned from image info Shutterstock API call ["
						    + statusCode + "], message body [" + errorResponseString + "]");
                    }
                    // Throwing here lets the execute call below tell a bad status apart from a
                    // transport failure.
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                            response.getStatusLine().getReasonPhrase());
                }
            }
        };

        try {
            apiResponse = httpClient.execute(method, myHandler);
        }
        catch (HttpResponseException hre) {
            // Any status other than 200, including 401, is turned into a null response here, so
            // the task still succeeds with no object info.
            apiResponse = null;
        }
        if (log.isDebugEnabled()) {
        	log.debug("Shutterstock image info response: " + apiResponse);
        }

        return apiResponse;
	}
}

/*
 * Archives one Hightail space when the account's subscription allows archiving. executeTask gets
 * the cached OAuth tokens, runs RetrieveHightailSubscriptionInfoTask with them, and only when
 * archiving is enabled opens an HTTP client and calls executeArchiveSpaceImpl. That method POSTs a
 * JSON array holding the space id to the archive endpoint. The reply is checked for status and
 * logged, not parsed, and the task result never carries an object.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.SubscriptionInfo;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONValue;

/**
 * Archives a Hightail space if the account's subscription allows archiving.
 */
public class ArchiveSpaceTask
	extends TeamsTask<Void>
{
    private static final Log log = LogFactory.getLog(ArchiveSpaceTask.class);
        
    /**
     * The space id is not part of this path; it is sent in the request body instead.
     */
    private static final String HT_ARCHIVE_SPACE_API_BASE = "api/v1/spaces/archive";

    private String _spaceId = null;
    
    public ArchiveSpaceTask(String spaceId)
    {
        _spaceId = spaceId;
    }
	
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession)
		throws BaseTeamsException
	{
	    // Returned with no result object in both cases, whether or not archiving took place.
	    TaskResult<Void> taskResult = new TaskResult<Void>();
		
	    CloseableHttpClient httpClient = null;
	    // First ensure we have tokens. 
	    HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request, securitySession);
		// Without tokens neither the subscription lookup nor the archive call can be
		// authenticated, so the task stops here.
		if (currentTokens == null)
		{
		    throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");		    
		}
		// Only archive when the subscription has archiving enabled
		RetrieveHightailSubscriptionInfoTask retrieveTask = new RetrieveHightailSubscriptionInfoTask(currentTokens);
        // The subscription lookup runs before any archive request, using the same request, session
        // and tokens.
        TaskResult<SubscriptionInfo> retrieveResult = retrieveTask.execute(request, securitySession);
        SubscriptionInfo subscriptionInfo = retrieveResult.getResultObject();
        // When archiving is disabled, no HTTP call is made and the task still returns normally, so
        // callers cannot tell from the result whether the space was archived.
        if (subscriptionInfo.isArchiveEnabled())
        {
    		try
    		{
                httpClient = HttpClients.createDefault();
                executeArchiveSpaceImpl(httpClient, currentTokens);
                
    		}
    		catch (Exception e)
    		{
    			// Covers a non-2xx status rethrown by the response handler as well as URL or
    			// client errors, all under one message key.
    			throw new BaseTeamsException("message.error.hightail.space-archival.failed", "Error archiving Hightail space", e);
    		}
    		finally
    		{
    		    try
    		    {
                    // A close failure is only logged, so it cannot hide an archive error or turn a
                    // success into a failure.
                    if (httpClient != null)
                    {
                        httpClient.close();
                    }
    		    }
                catch (Exception e)
                {
                    log.warn("Error closing httpClient", e);
                }                        
    		}
        }
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	    assertParameterNotNull("spaceId", _spaceId);
	}
	
    private void executeArchiveSpaceImpl(CloseableHttpClient httpClient, HightailOauthTokens tokens) throws Exception
    {
        StringBuilder url = new StringBuilder();
        // The URL is fixed for every space; the target space is chosen only by the body built in
        // createArchiveSpaceRequestBody.
        url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ARCHIVE_SPACE_API_BASE));
        
        URIBuilder builder = new URIBuilder(url.toString());
        
        HttpPost method = new HttpPost(builder.build());
        
        method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
        method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
        
        HttpEntity requestBodyEntity = new StringEntity(createArchiveSpaceRequestBody(), ContentType.APPLICATION_JSON);
        
        method.setEntity(requestBodyEntity);
        
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
            // What to do with response
            public String handleResponse(final HttpResponse response) throws IOException
            {
                int statusCode = response.getStatusLine().getStatusCode();
                // 200 and 201 are the only statuses treated as success; anything else logs the
                // status and body, then throws.
                if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_CREATED))
                {
                    return (response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
                }
                else
                {
                    String errorResponseString = null;
                    if (response.getEntity() != null)
                    {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    log.error("Unable to archive space through Hightail API, status code [" + statusCode + "], message body [" +
                            errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),response.getStatusLine().getReasonPhrase());
                }
            }
        };
         
        String responseString = null;
        // The response text is used only for debug logging; a successful status is all the task
        // relies on.
        responseString = httpClient.execute(method, myHandler);
        if (log.isDebugEnabled())
        {
            log.debug("Hightail archive space response: " +  responseString);
        }
    }
    
    private String createArchiveSpaceRequestBody()
    {
        StringBuffer buf = new StringBuffer();
        // The id is JSON-escaped inside a one-element string array, so space "abc" gives ["abc"],
        // and a quote or backslash in the id cannot break the array syntax.
        buf.append("[\"");
        buf.append(JSONValue.escape(_spaceId));
        buf.append("\"]");
        
        if (log.isDebugEnabled())
        {
            log.debug("Set archive space request body: " + buf.toString());
        }
        return buf.toString();
    }
}

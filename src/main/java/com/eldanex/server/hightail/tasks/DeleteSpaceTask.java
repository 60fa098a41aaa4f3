/*
 * Deletes one Hightail space by id with a DELETE request authorised by the session's cached bearer
 * token. executeTask fetches the tokens, opens a client, runs the request and closes the client in
 * finally. A missing token and a failed request each raise a BaseTeamsException with its own
 * message key, and on success the result is empty.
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
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class DeleteSpaceTask extends TeamsTask<Void>
{
    private static final Log log = LogFactory.getLog(DeleteSpaceTask.class);
    
    private static final String HT_DELETE_SPACE_API_BASE = "api/v1/spaces/";
    
    /**
     * The id is appended verbatim to the API path, so it must not need URL escaping.
     */
    private String _spaceId = null;
    
    public DeleteSpaceTask(String spaceId)
    {
        _spaceId = spaceId;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
    {
        TaskResult<Void> taskResult = new TaskResult<Void>();
        
        CloseableHttpClient httpClient = null;
                
        // Fails before any client is opened when the session has no cached tokens.
        HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request, securitySession);
        if (currentTokens == null)
        {
            throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");
        }
                
        try
        {
            httpClient = HttpClients.createDefault();
            executeDeleteSpaceImpl(httpClient, currentTokens);
        }
        catch (Exception e) 
        {
            // Covers non-success statuses, I/O errors and a malformed URI alike.
            throw new BaseTeamsException("message.error.hightail.space-deletion.failed", "Error deleting Hightail space", e);
        }
        finally 
        {
            try 
            {
                if (httpClient != null)
                {
                    // A failure while closing is only logged, so it never hides the outcome of the
                    // delete.
                    httpClient.close();
                }
            } 
            catch (Exception e)
            {
                log.warn("Error closing httpClient", e);
            }
        }
        
        return taskResult;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only null is rejected; an empty id passes and yields a request to the bare spaces path.
        assertParameterNotNull("spaceId", _spaceId);
    }
    
    private void executeDeleteSpaceImpl(CloseableHttpClient httpClient, HightailOauthTokens tokens) throws Exception
    {
        StringBuilder url = new StringBuilder();
        // The base path ends in "/", so the id is appended directly: for id "s1" the path ends in
        // api/v1/spaces/s1.
        url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_DELETE_SPACE_API_BASE));
        url.append(_spaceId);
        
        URIBuilder builder = new URIBuilder(url.toString());
        
        HttpDelete method = new HttpDelete(builder.build());
        method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
        
        HightailUtils.setHttpProxyConfiguration(method);
        ResponseHandler<String> myHandler = new ResponseHandler<String>() 
        {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException
            {
                int statusCode = response.getStatusLine().getStatusCode();
                // Both 200 and 204 No Content count as success; anything else logs the body and
                // throws with the status code and reason.
                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT)
                {
                    String errorResponseString = null;
                    if (response.getEntity() != null)
                    {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    
                    log.error("Unable to delete space through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                // A 204 reply normally has no entity, so null is returned and only logged at debug
                // level.
                if (response.getEntity() == null)
                {
                    return null;
                }
                
                return EntityUtils.toString(response.getEntity());
            }
        };

        String responseString = null;
        responseString = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled())
        {
            log.debug("Hightail delete space response: " + responseString);
        }
    }     
}

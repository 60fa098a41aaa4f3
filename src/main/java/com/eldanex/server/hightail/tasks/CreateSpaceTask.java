/*
 * Creates a Hightail space by POSTing a JSON body to the spaces API with the session's cached
 * bearer token, then builds a HightailSpace from the JSON reply. For approval spaces whose reply
 * carries a publicRole, it sends a follow-up DELETE that turns public access off. One HTTP client
 * serves both calls and is closed in executeTask's finally block. parseHightailSpaceJson sets
 * _isPublicSpace as a side effect, and executeTask reads that flag right afterwards, so the parse
 * must finish before the public-access check. Any failure in either call, and any reply that
 * yields no space, ends in a BaseTeamsException.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;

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
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CreateSpaceTask extends TeamsTask<HightailSpace>
{
    private static final Log log = LogFactory.getLog(CreateSpaceTask.class);
    
    /**
     * Web path prefix for share spaces; the reply's url fragment is appended to it to build the
     * link stored on the space.
     */
    private static final String HT_SHARE_URL_FRAG = "receive/";
    /**
     * Web path prefix for every non-share space type, used the same way as the share prefix.
     */
    private static final String HT_APPROVAL_URL_FRAG = "space/";
    /**
     * Relative path of the spaces REST API; the public-access DELETE also builds its URL from this
     * path.
     */
    private static final String HT_SPACE_API = "api/v1/spaces";
    // API endpoint used to turn off the public access role of a space.
    private static final String HT_DELETE_PUBLIC_ACCESS_EXT = "/access/public";
    
    /**
     * Request body key that carries the space type's Hightail name.
     */
    private static final String STATUS_PROPERTY = "status";
    private static final String NAME_PROPERTY = "name";
    private static final String DESCRIPTION_PROPERTY = "description";
    private static final String TYPE_PROPERTY = "type";
    /**
     * Value sent under the type key only when the task is marked as a review-job space.
     */
    private static final String OTMM_TYPE_VALUE = "OTMM";
    
    private static final String HT_SPACE_ID_LABEL = "id";
    private static final String HT_NAME_LABEL = "name";
    private static final String HT_DESCRIPTION_LABEL = "description";
    private static final String HT_URL_LABEL = "url";
    /**
     * The reply's type is read from its "status" field, the same key under which the request sends
     * the type name.
     */
    private static final String HT_TYPE_LABEL = "status";
    /**
     * Any non-null value under this key in the reply marks the created space as public.
     */
    private static final String HT_PUBLIC_ROLE_LABEL = "publicRole";
    
    /**
     * The type drives the request body and the link prefix, and decides whether the public-access
     * DELETE runs; validation requires it to be non-null.
     */
    private HightailSpace.SpaceType _spaceType = null;
    private String _name = null;
    private String _description = null;
    /**
     * Not set by the constructor: parseHightailSpaceJson sets it from the reply, and executeTask
     * reads it after the parse.
     */
    private boolean _isPublicSpace = false;
    /**
     * Defaults to false, so the OTMM type is sent only after setIsReviewJobSpace(true) is called
     * before execution.
     */
    private boolean _isReviewJobSpace = false;
    
    public CreateSpaceTask(HightailSpace.SpaceType spaceType, String name, String description)
    {
        _spaceType = spaceType;
        _name = name;
        _description = description;
    }

    @Override
    protected TaskResult<HightailSpace> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
    {
        TaskResult<HightailSpace> taskResult = new TaskResult<HightailSpace>();
        
        CloseableHttpClient httpClient = null;
        HightailSpace space = null;
                
        // Tokens come from the cache for this request and session; without them no HTTP call is
        // made.
        HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request, securitySession);
        if (currentTokens == null)
        {
            throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");
        }
                
        try
        {
            httpClient = HttpClients.createDefault();
            space = executeSpaceCreateRequest(httpClient, currentTokens);
            
            // Since we have created a public space, and we don't
            // want it to be public, we need to turn the public access role off.
            if (space != null && _isPublicSpace && _spaceType.equals(HightailSpace.SpaceType.APPROVAL))
            {
                // Reuses the open client and the same tokens; if this DELETE fails, the exception
                // reaches the catch below and no result is returned, even though the space was
                // already created.
                executeDeletePublicAccessRequest(httpClient, currentTokens, space);
            }            
        }
        catch (Exception e) 
        {
            // Wraps every failure, including the HttpResponseException from a response handler,
            // URI build errors and a reply that is not a JSON object, under one message key.
            throw new BaseTeamsException("message.error.hightail.space-creation.failed", "Error creating Hightail space", e);
        }
        finally 
        {
            try 
            {
                if (httpClient != null)
                {
                    // Closing in finally releases the client on both success and failure; a close
                    // error is only logged, so it cannot replace the outcome of the calls.
                    httpClient.close();
                }
            } 
            catch (Exception e)
            {
                log.warn("Error closing httpClient", e);
            }
        }

        // A null space here means the reply was empty, could not be parsed, or lacked an id or url
        // fragment, and that is reported as a failure.
        if (space != null)
        {
            taskResult.setResultObject(space);
        }
        else
        {
            throw new BaseTeamsException("message.error.hightail.space-creation.failed", "Unable to parse response from Hightail");
        }

        return taskResult;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only the type is required; a null name or description is simply left out of the request
        // body.
        assertParameterNotNull("spaceType", _spaceType);
    }
    
    
    private HightailSpace executeSpaceCreateRequest(CloseableHttpClient httpClient, HightailOauthTokens tokens) throws Exception
    {
        HightailSpace newSpace = null;
        
        URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_API));
        
        // The builder adds no query parameters, so the URI is just the base URL joined with the
        // spaces path.
        HttpPost method = new HttpPost(builder.build());
        method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
        method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);

        HttpEntity requestBodyEntity = new StringEntity(createSpaceCreateRequestBody(), ContentType.APPLICATION_JSON);
        method.setEntity(requestBodyEntity);
        
        HightailUtils.setHttpProxyConfiguration(method);
        // Accepts 200 and 201; any other status logs the error body (or null) and throws with the
        // status code and reason phrase.
        ResponseHandler<String> myHandler = new ResponseHandler<String>() 
        {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException
            {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED)
                {
                    String errorResponseString = null;
                    if (response.getEntity() != null)
                    {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    
                    log.error("Unable to create space through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                // A successful reply with no body gives null, which parseHightailSpaceJson turns
                // into a null space.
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
            log.debug("Hightail space create response: " + responseString);
        }

        newSpace = parseHightailSpaceJson(responseString);

        return newSpace;
    }

    private String createSpaceCreateRequestBody() 
    {
        JSONObject rootObject = new JSONObject();

        // Always sent; a null _spaceType would throw NullPointerException here.
        rootObject.put(STATUS_PROPERTY, _spaceType.getHightailTypeName());

        if (_name != null)
        {
            rootObject.put(NAME_PROPERTY, _name);
        }

        if (_description != null)
        {
            rootObject.put(DESCRIPTION_PROPERTY, _description);
        }

        // Review-job spaces carry type OTMM in the body; other spaces send no type key at all.
        if (_isReviewJobSpace)
        {
            rootObject.put(TYPE_PROPERTY, OTMM_TYPE_VALUE);
        }

        if (log.isDebugEnabled())
        {
            log.debug("OTAG Authentication request body: " + rootObject.toString());
        }

        return rootObject.toString();
    }
    
    private HightailSpace parseHightailSpaceJson(String responseString)
    {
        HightailSpace space = null;

        try
        {
            // A null reply skips parsing and falls through to the error log below, returning null.
            if (responseString != null)
            {
                StringReader reader = new StringReader(responseString);
                JSONParser parser = new JSONParser();
                // Only IOException and ParseException are caught below; a top-level JSON value
                // that is not an object throws ClassCastException out to executeTask.
                JSONObject responseJson = (JSONObject)parser.parse(reader);

                if (responseJson != null)
                {
                    String id = (String)responseJson.get(HT_SPACE_ID_LABEL);
                    String name = (String)responseJson.get(HT_NAME_LABEL);
                    String description = (String)responseJson.get(HT_DESCRIPTION_LABEL);                    
                    String urlFragment = (String)responseJson.get(HT_URL_LABEL);
                    String type = (String)responseJson.get(HT_TYPE_LABEL);
                    
                    String publicRole = (String)responseJson.get(HT_PUBLIC_ROLE_LABEL);
                    // This happens even when the space is later rejected for a blank id or
                    // fragment, but executeTask then skips the DELETE because space is null.
                    if (publicRole != null)
                    {
                        _isPublicSpace = true;
                    }
                    
                    String url = null;
                    // The link prefix follows the requested type, not the type in the reply: for
                    // SHARE and fragment "abc" the url is the receive/ path plus "abc", while
                    // every other type uses space/ plus "abc".
                    if (_spaceType.equals(HightailSpace.SpaceType.SHARE))
                    {
                        url = HightailUtils.constructUrl(HightailUtils.getHightailWebsiteUrl(), HT_SHARE_URL_FRAG) + urlFragment;
                    }
                    else
                    {
                        url = HightailUtils.constructUrl(HightailUtils.getHightailWebsiteUrl(), HT_APPROVAL_URL_FRAG) + urlFragment;
                    }
                    
                    // Both id and url fragment must be non-blank; name, description and type may
                    // be null and are passed on as they are.
                    if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(urlFragment))
                    {
                        space = new HightailSpace(id, name, description, url, HightailSpace.SpaceType.findByHightailTypeName(type));
                    }
                }
            }
        }
        catch (IOException | ParseException e) 
        {
            log.error("Error parsing Hightail space response object", e);
        }
        
        if (space == null)
        {
            log.error("Unable to find space information in Hightail space response object [" + responseString + "]");
        }
        
        return space;
    }
    
    private void executeDeletePublicAccessRequest(CloseableHttpClient httpClient, HightailOauthTokens tokens, HightailSpace space) throws Exception
    {
        HightailSpace newSpace = null;
        
        // Targets the created space's public-access sub-resource: the spaces path, then "/", the
        // space id and "/access/public".
        URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_API + "/" + space.getId() + HT_DELETE_PUBLIC_ACCESS_EXT));
        
        HttpDelete method = new HttpDelete(builder.build());
        method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
        
        HightailUtils.setHttpProxyConfiguration(method);
        ResponseHandler<String> myHandler = new ResponseHandler<String>() 
        {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException
            {
                int statusCode = response.getStatusLine().getStatusCode();
                // Unlike the create call, only 200 counts as success here.
                if (statusCode != HttpStatus.SC_OK)
                {
                    String errorResponseString = null;
                    if (response.getEntity() != null)
                    {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    
                    log.error("Unable to make space private through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                if (response.getEntity() == null)
                {
                    return null;
                }
                
                return EntityUtils.toString(response.getEntity());
            }
        };

        String responseString = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled())
        {
            log.debug("Hightail make space private response: " + responseString);
        }
    }

    /**
     * Must be called before execution to take effect, because the request body reads the flag when
     * it is built.
     */
    public void setIsReviewJobSpace(boolean isReviewJobSpace)
    {
        _isReviewJobSpace = isReviewJobSpace;
    }
    
    public boolean getIsReviewJobSpace()
    {
        return _isReviewJobSpace;
    }
}

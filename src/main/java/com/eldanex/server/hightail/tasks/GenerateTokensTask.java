/*
 * Exchanges an OAuth authorization code for Hightail tokens and stores them. executeAuthRequest
 * POSTs the code to the token endpoint with Basic authentication built from the session's cached
 * client credentials, then parses the reply into tokens. On success, executeTask replaces the
 * tokens: it deletes any cached ones through DeleteOauthTokensTask and adds the new ones through
 * AddOauthTokensTask. When a default Hightail collaboration tool exists, it also saves an
 * encrypted copy keyed by user and tool. A failed exchange, or a reply that yields no tokens,
 * raises a BaseTeamsException.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.hightail.HightailCredentials;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.OauthTokensEntity;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class GenerateTokensTask extends TeamsTask<Void>
{
    private static final Log log = LogFactory.getLog(GenerateTokensTask.class);
    
    private static final String HT_ENDPOINT = "api/v1/oauth2/token";
    
    private static final String HT_GRANT_TYPE_PARAM_NAME = "grant_type";
    private static final String HT_GRANT_TYPE_PARAM_VALUE = "authorization_code";
    private static final String HT_CODE_PARAM_NAME = "code";
    private static final String HT_REDIRECT_PARAM_NAME = "redirect_uri";
    
    private String _code = null;
    
    public GenerateTokensTask(String code)
    {
        _code = code;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
    {
        TaskResult<Void> taskResult = new TaskResult<Void>();
        
        CloseableHttpClient httpClient = null;
        
        // These credentials build the Basic authentication header for the token request.
        HightailCredentials credentials = HightailUtils.retrieveCachedCredentials(request, securitySession);
        
        HightailOauthTokens tokens = null;
        
        try 
        {
            httpClient = HttpClients.createDefault();
            // Any HTTP or parse failure here becomes an authorization error, and no stored tokens
            // are touched.
            tokens = executeAuthRequest(httpClient, credentials, securitySession);
        }
        catch (Exception e) 
        {
            throw new BaseTeamsException("message.error.hightail.authorization.failed", "Error authenticating with Hightail", e);
        }
        finally 
        {
            try 
            {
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
        
        
        // Stored tokens change only after the exchange has produced new tokens, so a failed
        // exchange leaves the old tokens in place.
        if (tokens != null)
        {
            // Delete existing tokens.
            HightailOauthTokens oldTokens = HightailUtils.retrieveCachedTokens(request, securitySession);
            // Deletion is triggered by a cached entry but runs for the session's user, which
            // removes both that user's stored tokens and this session's cache entry.
            if (oldTokens != null)
            {
                DeleteOauthTokensTask deleteTask = new DeleteOauthTokensTask(securitySession.getUserId());
                deleteTask.execute(request, securitySession);
            }
            
            // Add new tokens.
            AddOauthTokensTask addTask = new AddOauthTokensTask(tokens);
            // Runs after the delete, so the new tokens replace the old ones rather than sitting
            // beside them.
            addTask.execute(request, securitySession);
           
            // Without a default Hightail tool, the encrypted per-tool copy is skipped and only the
            // add task above stores the tokens.
            ExternalCollaborationTool hightailtool = CollaborationUtils.getDefautHightailCollaborationTool(request);
            if(hightailtool != null)
            {
            	OauthTokensEntity oauthTokenEntity = new OauthTokensEntity();
            	oauthTokenEntity.setUserId(securitySession.getUserId()); 
            	oauthTokenEntity.setToolId(hightailtool.getId());
            	
            	OAuthTokens oauthTokens = new OAuthTokens();
                // Null token fields stay unset on the entity instead of being encrypted.
                if (null != tokens.getAccessToken())
                {
                    // Access and refresh tokens are stored encrypted; the expiry time is stored as
                    // given.
                    oauthTokens.setAccessToken(CollaborationUtils.encryptString(tokens.getAccessToken()));
                }
                if (null != tokens.getRefreshToken())
                {
                    oauthTokens.setRefreshToken(CollaborationUtils.encryptString(tokens.getRefreshToken()));
                }
                if (null != tokens.getExpiryDate())
                {
                    oauthTokens.setExpiryTime(tokens.getExpiryDate());
                }
                
                oauthTokenEntity.setOauthTokens(oauthTokens);
             
                // Saves a new entry or updates the existing one for this user and tool.
                CollaborationStorageManager.getInstance().saveOrUpdateOauthToken(oauthTokenEntity, request.getStorageContext());
            
            }
        }
        else
        {
            // Reached when the token reply was empty or gave no tokens.
            throw new BaseTeamsException("message.error.hightail.authorization.failed", "Unable to parse response from Hightail");
        }

        return taskResult;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only null is checked; an empty code is still sent to the token endpoint.
        assertParameterNotNull("code", _code);
    }
    
    
    private HightailOauthTokens executeAuthRequest(CloseableHttpClient httpClient, HightailCredentials credentials, SecuritySession securitySession) throws Exception
    {
        HightailOauthTokens tokens = null;

        // Taken before the request is sent and passed to the token parser as the reference time.
        Calendar now = Calendar.getInstance();
        
        URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_ENDPOINT));
        // Grant type, code and redirect URI go in the URL query string, while the header declares
        // a form-urlencoded body.
        builder.addParameter(HT_GRANT_TYPE_PARAM_NAME, HT_GRANT_TYPE_PARAM_VALUE);
        builder.addParameter(HT_CODE_PARAM_NAME, _code);
        // The redirect URI is sent with the code alongside the grant type and code.
        builder.addParameter(HT_REDIRECT_PARAM_NAME, HightailUtils.getOtmmRedirectUrl());

        HttpPost method = new HttpPost(builder.build());
        // The token endpoint gets Basic authentication built from the client credentials, not a
        // bearer token.
        method.addHeader("Authorization", HightailUtils.getBasicAuthenticationValue(credentials));
        method.addHeader(HightailUtils.CONTENT_TYPE_FORM_URLENCODED_HEADER);

        HightailUtils.setHttpProxyConfiguration(method);
        ResponseHandler<String> myHandler = new ResponseHandler<String>() 
        {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException
            {
                // Only 200 is accepted; the error body is logged and an HttpResponseException is
                // thrown with the status code and reason.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                {
                    if (response.getEntity() != null)
                    {
                        log.error(EntityUtils.toString(response.getEntity()));
                    }
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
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
            // The response carries the OAuth tokens, so its body is not logged.
            log.debug("Hightail Authorization response received");
        }

        // A null reply from the handler is passed to the parser as it is.
        tokens = HightailUtils.parseHightailTokensJson(authResponseString, now, securitySession);

        return tokens;
    }
}

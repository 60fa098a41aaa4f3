/*
 * Adds people to a Hightail space by sending one authenticated JSON POST to the space's
 * subscribers endpoint, and returns the Hightail user ids from the reply. executeTask gets the
 * cached OAuth tokens, opens an HTTP client and calls executeSpaceSendRequestForApproval. That
 * method builds the URL from the space id, gets the body from
 * createSpaceSendForApprovalRequestBody, and passes the reply text to
 * parseSpaceSendForApprovalsJson. The constructor's five fields are the only state, and the
 * request body is built from them at execution time.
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AddParticipantsToApprovalSpaceTask
    extends TeamsTask<List<String>>
{
    private static final Log log = LogFactory.getLog(AddParticipantsToApprovalSpaceTask.class);
        
    /**
     * Combined with HT_SPACE_SEND_APPROVAL_API_EXT around the space id, so space "abc" gives the
     * path "api/v1/spaces/abc/subscribers" appended to the Hightail base URL.
     */
    private static final String HT_SPACE_SEND_API_BASE = "api/v1/spaces/";
    private static final String HT_SPACE_SEND_APPROVAL_API_EXT = "/subscribers";
    
    private static final String USER_EMAIL_PROPERTY = "userEmail";
    private static final String SPACE_ROLE_PROPERTY = "spaceRole";
    /**
     * Role given to each address in _emailAddressList; the job manager role below is given to each
     * address in _jobManagerEmailAddressList.
     */
    private static final String COLLABORATOR_SPACE_ROLE_VALUE = "ROLE_SPACE_EDIT";
    private static final String JOB_MANAGER_SPACE_ROLE_VALUE = "ROLE_SPACE_ADMINISTRATOR";
    private static final String SUBSCRIBERS_PROPERTY = "subscribers";
    private static final String IMMEDIATE_ACTIVATE_PROPERTY = "immediateActivate";
    private static final String SUBJECT_PROPERTY = "subject";
    private static final String MESSAGE_PROPERTY = "message";
    
    /** The Hightail attribute used for representing a user id. */
    private static final String HT_USER_ID_LABEL = "userId";
    
    private String _spaceId = null;
    /**
     * Both lists are stored as the caller's references and are read only when the body is built,
     * so changes the caller makes before execution show up in the request.
     */
    private List<String> _emailAddressList = null;
    private List<String> _jobManagerEmailAddressList = null;
    private String _subject = null;
    private String _message = null;

    
    public AddParticipantsToApprovalSpaceTask(
            String spaceId,
            List<String> emailAddressList,
            List<String> jobManagerEmailAddressList,
            String subject,
            String message)
    {
        _spaceId = spaceId;
        _emailAddressList = emailAddressList;
        _jobManagerEmailAddressList = jobManagerEmailAddressList;
        _subject = subject;
        _message = message;
    }
    
    @Override
    protected TaskResult<List<String>> executeTask(TaskRequest request, SecuritySession securitySession)
        throws BaseTeamsException
    {
        TaskResult<List<String>> taskResult = new TaskResult<List<String>>();
        CloseableHttpClient httpClient = null;
        List<String> hightailUserIdList = null;
        
        // First ensure we have tokens. 
        HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request, securitySession);
        // Without tokens there is no bearer value for the Authorization header, so the task stops
        // before any HTTP client is created.
        if (currentTokens == null)
        {
            throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");
        }
        
        try
        {
            // A new client is created on each execution and closed in the finally block below.
            httpClient = HttpClients.createDefault();
            hightailUserIdList = executeSpaceSendRequestForApproval(httpClient, currentTokens);
        }
        catch (Exception e)
        {
            // Any failure is wrapped under one message key: a non-2xx status rethrown by the
            // response handler, a parse error, or a reply entry without a userId.
            throw new BaseTeamsException("message.error.hightail.space-send-approval.failed", "Error associating users with Hightail space", e);
        }
        finally
        {
            try
            {
                // A failure while closing is only logged, so it never replaces the result or the
                // exception already in flight.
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
 
        // The list is empty, not null, when the reply has no body.
        taskResult.setResultObject(hightailUserIdList);
        
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        assertParameterNotNull("spaceId", _spaceId);
        // Passes when at least one of the two lists is non-null and non-empty, so a task with only
        // job managers or only collaborators is allowed.
        assertParameter("emailAddressLists", 
                (_emailAddressList != null && (! _emailAddressList.isEmpty())) || 
                (_jobManagerEmailAddressList != null && (! _jobManagerEmailAddressList.isEmpty())), 
                "No email address lists found");
    }
    
    private List<String> executeSpaceSendRequestForApproval(CloseableHttpClient httpClient, HightailOauthTokens tokens) throws Exception
    {   

        StringBuilder url = new StringBuilder();
        url.append(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_SPACE_SEND_API_BASE));
        // The space id is appended as given, with no encoding, between the base path and the
        // subscribers suffix.
        url.append(_spaceId);
        url.append(HT_SPACE_SEND_APPROVAL_API_EXT);
         
        
        URIBuilder builder = new URIBuilder(url.toString());
        
        HttpPost method = new HttpPost(builder.build());

        method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
        // The bearer token comes from the cached tokens; the body is sent as JSON, as the entity
        // below also declares.
        method.addHeader(HightailUtils.CONTENT_TYPE_JSON_HEADER);
        
        HttpEntity requestBodyEntity = new StringEntity(createSpaceSendForApprovalRequestBody(), ContentType.APPLICATION_JSON);
        
        method.setEntity(requestBodyEntity);
        
        
        ResponseHandler<String> myHandler = new ResponseHandler<String>() {
        // What to do with response
            public String handleResponse(final HttpResponse response) throws IOException
            {
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 and 201 count as success; any other status reads the error body for the
                // log, then throws.
                if  ((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_CREATED))
                {
                    String errorResponseString = null;
                    if (response.getEntity() != null)
                    {
                        errorResponseString = EntityUtils.toString(response.getEntity());
                    }
                    log.error("Unable to send invitations to space for Approvals through Hightail API, status code [" + statusCode + "], message body [" +
                            errorResponseString + "]");
                    throw new HttpResponseException(response.getStatusLine().getStatusCode(),response.getStatusLine().getReasonPhrase());
                }
                else
                {
                    // A successful reply with no entity yields null, which the parser turns into
                    // an empty list.
                    return (response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
                }
            }
        };
        
        String responseString = null;
        // The handler runs inside execute, so a non-success status reaches executeTask as an
        // HttpResponseException.
        responseString = httpClient.execute(method, myHandler);
        
        if (log.isDebugEnabled())
        {
            log.debug("Hightail send invitations for Approvals response: " +  responseString);
        }
        
        return parseSpaceSendForApprovalsJson(responseString);
    }
    
    /**
     * Builds {"subscribers":[...]} with collaborators first, then job managers; an address in both
     * lists produces two entries with different roles.
     */
    private String createSpaceSendForApprovalRequestBody()
    {
        JSONObject rootObject = new JSONObject();
        JSONArray subscribersArray = new JSONArray();
        if (_emailAddressList != null)
        {
            for (String emailAddr : _emailAddressList)
            {
                JSONObject subscriberObject = new JSONObject();
                subscriberObject.put(USER_EMAIL_PROPERTY, emailAddr);
                subscriberObject.put(SPACE_ROLE_PROPERTY, COLLABORATOR_SPACE_ROLE_VALUE);
                // Collaborators are added with immediateActivate false; job managers below get
                // true.
                subscriberObject.put(IMMEDIATE_ACTIVATE_PROPERTY, false);
                subscribersArray.add(subscriberObject);
            }
        }
        
        if (_jobManagerEmailAddressList != null)
        {
            for (String emailAddr : _jobManagerEmailAddressList)
            {
                JSONObject subscriberObject = new JSONObject();
                subscriberObject.put(USER_EMAIL_PROPERTY, emailAddr);
                subscriberObject.put(SPACE_ROLE_PROPERTY, JOB_MANAGER_SPACE_ROLE_VALUE);
                subscriberObject.put(IMMEDIATE_ACTIVATE_PROPERTY, true);
                subscribersArray.add(subscriberObject);
            }
        }
        rootObject.put(SUBSCRIBERS_PROPERTY, subscribersArray);
        // Subject and message are left out entirely when null, empty or whitespace-only, rather
        // than sent as empty strings.
        if (StringUtils.isNotBlank(_subject))
        {
            rootObject.put(SUBJECT_PROPERTY, _subject);
        }
        if (StringUtils.isNotBlank(_message))
        {
            rootObject.put(MESSAGE_PROPERTY, _message);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Space Send for Approvals request body: " + rootObject.toString());
        }
    
        return rootObject.toString();
    }
    
    /**
     * Expects the reply to be a JSON array of subscriber objects and returns their userId values
     * in array order; for example [{"userId":"u1"},{"userId":"u2"}] gives ["u1","u2"].
     */
    @SuppressWarnings("unchecked")
    public List<String> parseSpaceSendForApprovalsJson(String responseString) throws Exception
    {
        List<String> userIdList = new ArrayList<String>();
        
        if (responseString != null)
        {
            StringReader reader = new StringReader(responseString);
            JSONParser parser = new JSONParser();
            // The top-level value is cast straight to JSONArray, so a reply that is a JSON object
            // fails here with a ClassCastException.
            JSONArray subscriberArrayJson = (JSONArray) parser.parse(reader);
            
            if (subscriberArrayJson != null)
            {
                for  (Iterator<JSONObject> iterator = subscriberArrayJson.iterator(); iterator.hasNext();) 
                {
                    JSONObject subscriberJson = iterator.next();
                    // Null elements in the array are skipped, but a non-null element without a
                    // string userId aborts the whole parse instead of returning a partial list.
                    if (subscriberJson != null)
                    {   
                        String userId = (String) subscriberJson.get(HT_USER_ID_LABEL);
                        if (userId != null)
                        {
                            userIdList.add(userId);
                        }
                        else
                        {
                            throw new BaseTeamsException("message.error.hightail.space-send-approval.failed", "Unable to parse response from Hightail Space Send for Approvals");
                        }
                    }
                }
            }
            
        }

        return userIdList;
    }   
}

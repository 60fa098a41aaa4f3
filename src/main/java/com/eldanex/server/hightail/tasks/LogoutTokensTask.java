/*
 * Logs the current user out of Hightail and removes their stored OAuth tokens. executeTask reads
 * the cached tokens and returns false at once if there are none. Otherwise it posts to the
 * Hightail logout endpoint through executeLogoutRequest, then deletes the tokens through
 * DeleteOauthTokensTask and, when a default Hightail tool exists, through the collaboration
 * storage manager. Any failure in these steps is wrapped in a BaseTeamsException, so true reaches
 * the caller only after all of them finish. The HTTP client is created for each call and closed in
 * the finally block.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.io.IOException;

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

public class LogoutTokensTask extends TeamsTask< Boolean>
{
	private static final Log log = LogFactory.getLog(LogoutTokensTask.class);
	
	/**
	 * Path relative to the Hightail base URL; executeLogoutRequest joins the two with
	 * HightailUtils.constructUrl.
	 */
	private static final String HT_LOGOUT_API = "api/v1/oauth2/logout";
	
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		
		CloseableHttpClient httpClient = null;

		//first try to retrieve hightail tokens
		HightailOauthTokens currentTokens = HightailUtils.retrieveCachedTokens(request, securitySession);

		//if tokens entity does not exist, return false
		if(currentTokens==null)
		{
			//tokens do not exist, so there is nothing to log out
			taskResult.setResultObject(false);
			// No HTTP client exists yet at this point, so the early return needs no cleanup.
			return taskResult;
		}

		//if we made it to this point, we have valid tokens
		taskResult.setResultObject(true);

		try
		{

			//call hightail logout api
			httpClient = HttpClients.createDefault();
			// The remote logout runs before the local deletions. If Hightail answers with anything
			// but 200, the handler throws and control jumps to the catch, so the stored tokens are
			// left in place.
			executeLogoutRequest(httpClient, currentTokens);

			//next delete tokens from TEAMS storage table
			DeleteOauthTokensTask deleteTask = new DeleteOauthTokensTask(securitySession.getUserId());
			deleteTask.execute(request, securitySession);


			ExternalCollaborationTool hightailtool = CollaborationUtils.getDefautHightailCollaborationTool(request);
			if(hightailtool != null)
			{
				// Tokens are also removed from collaboration storage, keyed by the tool's id and
				// the user's id; this step is skipped when no default Hightail tool is found.
				CollaborationStorageManager.getInstance().deleteOauthTokens(hightailtool.getId(), securitySession.getUserId(), request.getStorageContext());
			}

		}
		catch (Exception e)
		{
			// On this path the true set above never reaches the caller; it sees this exception
			// instead.
			throw new BaseTeamsException("message.error.hightail.logout.failed", "Error logging out Hightail tokens", e);
		}
		finally
		{
			//make sure to close the connection
			try
			{
				if(httpClient != null){
					// A close failure is only logged, so it never replaces the result or an
					// exception already thrown from the try block.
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
		//no params to validate
	}


	/**
	 * Performs the actual call to hightail oauth logout service
	 */
	private void executeLogoutRequest(CloseableHttpClient httpClient, HightailOauthTokens tokens)
		throws Exception
	{

		URIBuilder builder = new URIBuilder(HightailUtils.constructUrl(HightailUtils.getHightailBaseUrl(), HT_LOGOUT_API));

		HttpPost method = new HttpPost(builder.build());
		method.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
		method.addHeader(HightailUtils.CONTENT_TYPE_FORM_URLENCODED_HEADER);

		HightailUtils.setHttpProxyConfiguration(method);

		//Create a response handler
		ResponseHandler<String> myHandler = new ResponseHandler<String>() {

		    public String handleResponse(
		            final HttpResponse response) throws IOException {
		        // Only 200 counts as success; any other status, including other 2xx codes, goes to
		        // the error branch.
		        int statusCode = response.getStatusLine().getStatusCode();
		        if (statusCode == HttpStatus.SC_OK) 
		        {
		            if(response.getEntity() == null){
		            	return null;
		            }
		            return EntityUtils.toString(response.getEntity());
		        } 
		        else 
		        {
		        	//get the message entity for logging
		        	String errorResponseString = null;
		        	if(response.getEntity() != null){
		        		// The body is read only for the log message and stays null when the
		        		// response has none.
		        		errorResponseString = EntityUtils.toString(response.getEntity());
		        	}
		        	
		        	log.error("Unable to logout tokens through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
		        	
		            // Carries the status and reason phrase; executeTask wraps it in a
		            // BaseTeamsException.
		            throw new HttpResponseException(
		                    response.getStatusLine().getStatusCode(),
		                    response.getStatusLine().getReasonPhrase());
		        }
		    }

		};

		String responseString = httpClient.execute(method, myHandler);		

		// The response string is used only here, and the guard skips building it when debug
		// logging is off.
		if(log.isDebugEnabled()){
			log.debug("Hightail logout response: " + responseString);
		}

	}
	
}

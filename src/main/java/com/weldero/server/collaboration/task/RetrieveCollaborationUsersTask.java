/*
 * Looks up users of an external collaboration tool who match a search string, using the current
 * user's stored OAuth tokens for that tool. The tool's service name selects the
 * ExternalCollaborationDelegate, whose result list is returned unchanged. Without stored tokens,
 * the task fails with COLLABORATION_SERVICE_TOKEN_NOT_FOUND.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.CollaborationUser;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the collaboration users retrieved based on search string
 */
public class RetrieveCollaborationUsersTask extends TeamsTask<List<CollaborationUser>>{
	
	private static final Log log = LogFactory.getLog(RetrieveCollaborationUsersTask.class);	
	private Long toolId;
	/**
	 * Not validated, so a null or empty search string reaches the delegate as given.
	 */
	private String searchString;
	
	public RetrieveCollaborationUsersTask(Long toolId, String searchString){
		this.toolId = toolId;
		this.searchString = searchString;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("toolId", toolId);	
	}

	@Override
	protected TaskResult<List<CollaborationUser>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
			
		String serviceName = CollaborationUtils.getServiceName(toolId, request);
		// The tokens are used as loaded, with no validation or refresh as in GetOauthTokensTask,
		// so an expired access token goes to the delegate unchanged.
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(toolId, session.getUserId(), request);
		
		if(oauthTokens != null){					
			//Create instance of the Collaboration service delegate
			ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);		
			//Invoke get collaboration users of the external collaboration tool
			List<CollaborationUser> collaborationUsers = externalCollaborationDelegate.getCollaborationUsers(searchString, oauthTokens);
			
			TaskResult<List<CollaborationUser>> taskResult = new TaskResult<List<CollaborationUser>>();
			taskResult.setResultObject(collaborationUsers);
			log.trace("<<executeTask()");
			
			return taskResult;			
		}else{
			// The message includes the service name, which shows which tool has no tokens for this
			// user.
			throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_TOKEN_NOT_FOUND, "No oauth tokens found for the collaboration service. Service name - " + serviceName );
		}						
	}
}

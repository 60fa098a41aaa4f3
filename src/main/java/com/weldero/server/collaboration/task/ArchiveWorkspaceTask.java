/*
 * Archives one workspace in an external collaboration service on behalf of the session user. The
 * numeric service type selects two things: the service name, which builds the delegate, and the
 * user's stored OAuth tokens for that service. The workspace is loaded by id through the utility
 * class and handed to the delegate along with the tokens. The delegate's boolean answer becomes
 * the task result, and nothing is written to local storage here.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.Workspace;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task is responsible to archive a workspace in the external collaboration system.
 * 
 */
public class ArchiveWorkspaceTask extends TeamsTask<Boolean> {
	
	private static final Log log = LogFactory.getLog(ArchiveWorkspaceTask.class);
	
	private String workspaceId;
	private Long serviceType;
	
	
	/**
	 * Constructor
	 * @param serviceType
	 * @param workspaceId
	 */
	public ArchiveWorkspaceTask (Long serviceType, String workspaceId )
	{
		this.workspaceId = workspaceId;
		this.serviceType = serviceType;
	}
	
	@Override 
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		 
		assertParameterNotNull("Service Type", this.serviceType);
		assertParameterNotNull("Workspace Id", this.workspaceId);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		 
		 
		log.trace(">>executeTask()");
		 
		// Only a starting value; it is replaced by the delegate's answer below.
		Boolean archived = false;
		
		String serviceName = CollaborationUtils.getServiceName(serviceType, request);
		
		// The tokens belong to the session user, so the archive call runs with that user's
		// authorization in the external service.
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(serviceType, session.getUserId(), request);
		
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);
		
		Workspace workspace = CollaborationUtils.getWorkSpaceById(this.workspaceId, request);
		
		archived = externalCollaborationDelegate.archiveWorkspace(workspace, oauthTokens);
		
		TaskResult<Boolean> taskResult = new TaskResult<>();
		taskResult.setResultObject(archived);
        
        return taskResult;
         
    }
	
	

}

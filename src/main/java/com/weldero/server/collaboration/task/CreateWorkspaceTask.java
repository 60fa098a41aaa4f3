/*
 * Creates a workspace in an external collaboration service and records it locally against a tool
 * and a job. The tool id is used twice: to look up the service name that builds the delegate, and
 * to fetch the session user's OAuth tokens. When the delegate returns a workspace, its id, name
 * and URL are saved together with the tool and job ids through the storage manager. The returned
 * workspace, or null, is always the result object.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceRequest;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceEntity;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task is responsible to create a workspace in the external collaboration system. 
 *  
 */
public class CreateWorkspaceTask extends TeamsTask<Workspace> {
	
	private static final Log log = LogFactory.getLog(CreateWorkspaceTask.class);
	
	private Long toolId;
	
	private Long jobId;
	
	private WorkspaceRequest workspaceRequest;
	 
	public CreateWorkspaceTask(Long toolId, Long jobId, WorkspaceRequest workspaceRequest)
	{
		this.toolId = toolId;
		this.jobId = jobId;
		this.workspaceRequest = workspaceRequest;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull("toolId", this.toolId);
		super.assertParameterNotNull("jobId", this.jobId);
		super.assertParameterNotNull("workspaceRequest", this.workspaceRequest);
		// A workspace name is required; the request is otherwise passed to the delegate unchanged.
		super.assertParameterNotNull("workpsaceRequest.name", this.workspaceRequest.getName());
	}

	@Override
	protected TaskResult<Workspace> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		String serviceName = CollaborationUtils.getServiceName(this.toolId, request);
		
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(this.toolId, session.getUserId(), request);
		
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);
		
		Workspace workspace = externalCollaborationDelegate.createWorkspace(this.workspaceRequest,oauthTokens);
			
		// On a null result no local record is written, and null is returned as the result object.
		if (workspace!= null) 
		{
			log.debug("Work space got created in external collaboration system. Space URL - " + workspace.getUrl());
			
			WorkspaceEntity workspaceEntity = new WorkspaceEntity();
                
            // The local record reuses the external service's workspace id, which links the two.
            // The tool and job ids come from this task, not from the service.
            workspaceEntity.setId(workspace.getId());
            workspaceEntity.setToolId(this.toolId); 
            workspaceEntity.setJobId(this.jobId);
            workspaceEntity.setName(workspace.getName());
            workspaceEntity.setUrl(workspace.getUrl());
            
            CollaborationStorageManager.getInstance().saveWorkspace(workspaceEntity, request.getStorageContext());
            
            
            
		}
		
		TaskResult<Workspace> taskResult = new TaskResult<>();
        taskResult.setResultObject(workspace);
        
        log.trace("<<executeTask()");
        return taskResult;		
	
	}

}

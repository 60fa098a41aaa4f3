/*
 * Fetches a workspace's file list from an external collaboration service on behalf of the current
 * user. executeTask resolves the tool's service name and the user's OAuth tokens for that tool,
 * loads the workspace record, and then asks an ExternalCollaborationDelegate for that service to
 * list the files. The collection is returned unchanged. validateRequestAndParameters requires both
 * the tool id and the workspace id to be non-null before execution.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceFileCollection;
import com.weldero.collaboration.WorkspaceFileCriteria;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that returns list of files associated with the given workspace.
 */
public class RetrieveWorkspaceFilesTask extends TeamsTask<WorkspaceFileCollection> {

	/** Logger */
	private static final Log log = LogFactory.getLog(RetrieveWorkspaceFilesTask.class);

	/** Collaboration Tool Id */
    private Long toolId;
    
    /** Work space Id */
    private String  workspaceId;
    
    /** work Space File Criteria */
    private WorkspaceFileCriteria workspaceFileCriteria;
    
    /**
     * Create Task
     *
     * @param toolId tool id
     */
    public RetrieveWorkspaceFilesTask(Long toolId, String workspaceId, WorkspaceFileCriteria workspaceFileCriteria) {

         this.toolId = toolId;
         this.workspaceId = workspaceId;
         // May be null. It is passed to the delegate as is, with no default applied here.
         this.workspaceFileCriteria = workspaceFileCriteria;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		
		super.assertParameterNotNull("toolId", toolId);
		super.assertParameterNotNull("workSpaceId", workspaceId);

	}

	@Override
	protected TaskResult<WorkspaceFileCollection> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
        String serviceName = CollaborationUtils.getServiceName(toolId, request);	
        // Looked up by tool id and the session's user id, so the external call uses the current
        // user's own tokens.
        OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(toolId, session.getUserId(), request);
        
        Workspace workSpace = CollaborationUtils.getWorkSpaceById(workspaceId, request);
    			
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);
		// Whatever the delegate returns, including null, becomes the result object.
		WorkspaceFileCollection workspaceFileCollection  = externalCollaborationDelegate.getWorkspaceFiles(workSpace, workspaceFileCriteria, oauthTokens);
		TaskResult<WorkspaceFileCollection> taskResult = new TaskResult<WorkspaceFileCollection>();
		taskResult.setResultObject(workspaceFileCollection);
		
		log.trace("<<executeTask()");
		return taskResult;
	}

}

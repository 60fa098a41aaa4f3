/*
 * Downloads selected workspace files from an external collaboration tool into a server stage area
 * and returns what the download reports about each file. executeTask uses CollaborationUtils to
 * resolve the tool's service name and the calling user's OAuth tokens from the tool id, and to
 * load the workspace by id. It then builds an ExternalCollaborationDelegate for that service name
 * and hands it the stage area, the file list, the workspace and the tokens. The returned
 * WorkspaceFileInfo list becomes the result object as is.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.Workspace;
import com.weldero.collaboration.WorkspaceFileData;
import com.weldero.collaboration.WorkspaceFileInfo;
import com.weldero.oauth2.OAuthTokens;
import com.weldero.server.collaboration.ExternalCollaborationDelegate;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents task implementation for stage content from workspace.
 */
public class StageContentFromWorkspaceTask extends TeamsTask<List<WorkspaceFileInfo>> {
	
	private static final Log log = LogFactory.getLog(StageContentFromWorkspaceTask.class);

	private Long toolId;
	private String stageArea;
	private String workspaceId;
	private List<WorkspaceFileData> workspaceFileDataList;
	
	/**
	 * Constructor to create new instance of StageContentFromWorkspaceTask.
	 * 
	 * @param toolId
	 * 			Identifier of the ExternalCollaborationTool
	 * @param workspaceId
	 * 			Identifier of the Workspace
	 * @param stageArea
	 * 			The stage area on the server
	 * @param workspaceFileDataList
	 * 			List of WorkspaceFileData
	 */
	public StageContentFromWorkspaceTask(Long toolId, String workspaceId, String stageArea, List<WorkspaceFileData> workspaceFileDataList) {
		super();
		this.toolId = toolId;
		this.workspaceId = workspaceId;
		this.stageArea = stageArea;
		this.workspaceFileDataList = workspaceFileDataList;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Validation covers only toolId and stageArea; workspaceId and workspaceFileDataList reach
		// CollaborationUtils and the delegate exactly as the constructor received them.
		super.assertParameterNotNull("toolId", toolId);
		super.assertParameterNotNull("stageArea", stageArea);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<List<WorkspaceFileInfo>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeTask()");	
		}
		
		String serviceName = CollaborationUtils.getServiceName(toolId, request);
		// Tokens are looked up for the session's user id together with the tool id, so the
		// download runs with that user's authorization for this tool.
		OAuthTokens oauthTokens = CollaborationUtils.getOauthTokens(toolId, session.getUserId(), request);
		Workspace workspace = CollaborationUtils.getWorkSpaceById(workspaceId, request);
		
		// The delegate is built for each call from the resolved service name, so which service
		// performs the download follows from the tool id.
		ExternalCollaborationDelegate externalCollaborationDelegate = new ExternalCollaborationDelegate(serviceName);
		List<WorkspaceFileInfo> workspaceFileInfos = externalCollaborationDelegate.downloadContents(stageArea, workspaceFileDataList, workspace, oauthTokens);
		
		TaskResult<List<WorkspaceFileInfo>> taskResult = new TaskResult<List<WorkspaceFileInfo>>();
		taskResult.setResultObject(workspaceFileInfos);
		
		if (log.isTraceEnabled()) {
			log.trace("<<executeTask()");	
		}
		return taskResult;
	}
}

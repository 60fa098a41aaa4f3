/*
 * Looks up the stored sync status of one workspace for one sync type and returns it as the task
 * result. The constructor captures the workspace id and sync type, and
 * validateRequestAndParameters rejects the task when either is null. executeTask then asks the
 * CollaborationStorageManager singleton for the matching entity within the request's storage
 * context. When no entity is stored, the result object is null rather than an error.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.SyncType;
import com.weldero.collaboration.WorkspaceSyncStatus;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceSyncStatusEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveWorkspaceSyncStatusTask extends TeamsTask<WorkspaceSyncStatus> {
	
	private static final Log log = LogFactory.getLog(RetrieveWorkspaceSyncStatusTask.class);
	
	/**
	 * Set only by the constructor and read by both overridden methods; validation refuses a null
	 * value.
	 */
	private String workspaceId;
	
	private SyncType syncType;
	
	/**
	 * Constructor to create a new instance of RetrieveWorkspaceSyncStatusTask.
	 * 
	 * @param workspaceId
	 * 			Identifier of the Workspace
	 * @param syncType
	 * 			Type of the sync
	 */
	public RetrieveWorkspaceSyncStatusTask(String workspaceId, SyncType syncType) {
		super();
		this.workspaceId = workspaceId;
		this.syncType = syncType;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("workspaceId", workspaceId);
		super.assertParameterNotNull("syncType", syncType);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<WorkspaceSyncStatus> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeTask()");	
		}
		
		// Stays null when storage has no entry for this workspace and sync type, so callers then
		// receive a result whose object is null.
		WorkspaceSyncStatus workspaceSyncStatus = null;
		
		if (log.isDebugEnabled()) {
			log.debug("Retrieving workspace sync status. Workspace Id - " + workspaceId);
		}
		
		// The lookup passes both the workspace id and the sync type, so the same workspace asked
		// with a different SyncType can give a different status or none.
		WorkspaceSyncStatusEntity workspaceSyncStatusEntity = CollaborationStorageManager.getInstance().getWorkspaceSyncStatus(workspaceId, syncType, request.getStorageContext());
		
		if (workspaceSyncStatusEntity != null) {
			workspaceSyncStatus = workspaceSyncStatusEntity.getWorkspaceSyncStatus();
		}
		
		TaskResult<WorkspaceSyncStatus> taskResult = new TaskResult<WorkspaceSyncStatus>();
		taskResult.setResultObject(workspaceSyncStatus);
		
		if (log.isTraceEnabled()) {
			log.trace("<<executeTask()");	
		}
		return taskResult;
	}
}

/*
 * Saves one workspace's sync status through the collaboration storage manager. The constructor
 * keeps the status object, and validation rejects a null one before execution. executeTask wraps
 * the status in an entity keyed by the status's own workspace id and passes it to the storage
 * manager's save-or-update call with the request's storage context. The task returns an empty
 * result.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.WorkspaceSyncStatus;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceSyncStatusEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This Task is responsible to add or update workspace sync status in the system
 *      
 */

public class AddOrUpdateWorkspaceSyncStatusTask extends TeamsTask<Void>
{

    private static final Log log = LogFactory.getLog(AddOrUpdateWorkspaceSyncStatusTask.class);
    
    /**
     * Set only by the constructor; the storage entity below holds this same object as its payload.
     */
    protected WorkspaceSyncStatus workspaceSyncStatus;
     
    
    /**
     *  Constructor
     *
     * @param workspaceSyncStatus
     */
    
    public AddOrUpdateWorkspaceSyncStatusTask(WorkspaceSyncStatus workspaceSyncStatus) 
    {
        this.workspaceSyncStatus = workspaceSyncStatus; 
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {       
        super.assertParameterNotNull("workspaceSyncStatus", this.workspaceSyncStatus); 
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
         
        // The entity's workspace id is copied from the status itself, so the status alone decides
        // which workspace's record is written.
        WorkspaceSyncStatusEntity workspaceSyncStatusEntity = new WorkspaceSyncStatusEntity();
        workspaceSyncStatusEntity.setWorkspaceId(workspaceSyncStatus.getWorkspaceId());
        workspaceSyncStatusEntity.setWorkspaceSyncStatus(workspaceSyncStatus);
        
        CollaborationStorageManager.getInstance().saveOrUpdateWorkspaceSyncStatus(workspaceSyncStatusEntity, request.getStorageContext());
        
        log.debug("Added or updated workspace sync status.");
        log.trace("<<executeTask()");
        return new TaskResult<>();
    }

}

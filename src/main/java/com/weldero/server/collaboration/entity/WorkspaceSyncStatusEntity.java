/*
 * Links a WorkspaceSyncStatus value to the id of the workspace it describes.
 * CollaborationStorageManager finds it by workspace id plus the embedded syncType, or by the
 * embedded jobId, and changes the embedded syncStatus in place before writing it back.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collaboration.WorkspaceSyncStatus;

public class WorkspaceSyncStatusEntity implements TeamsEntity {

    private String workspaceId;
    /**
     * Embedded value whose syncType and jobId are reached in queries through dotted paths such as
     * workspaceSyncStatus.jobId.
     */
    private WorkspaceSyncStatus workspaceSyncStatus;
    /**
     * @return the workspaceId
     */
    public String getWorkspaceId() {
        return workspaceId;
    }
    /**
     * @param workspaceId the workspaceId to set
     */
    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }
    /**
     * @return the workspaceSyncStatus
     */
    public WorkspaceSyncStatus getWorkspaceSyncStatus() {
        return workspaceSyncStatus;
    }
    /**
     * @param workspaceSyncStatus the workspaceSyncStatus to set
     */
    public void setWorkspaceSyncStatus(WorkspaceSyncStatus workspaceSyncStatus) {
        this.workspaceSyncStatus = workspaceSyncStatus;
    }
    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }



}

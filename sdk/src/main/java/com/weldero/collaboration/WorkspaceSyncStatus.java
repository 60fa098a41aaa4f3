/*
 * Serializable bean reporting one workspace sync job: its job id, its direction as a SyncType
 * (DOWNLOAD or UPLOAD) and its state as a SyncStatus (COMPLETED, FAILED, IN_PROGRESS or
 * PARTIAL_COMPLETED).
 */
package com.weldero.collaboration;

import java.io.Serializable;

/**
 * WorkspaceSyncStatus value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceSyncStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * jobId is a boxed Long, so it stays null until set, as do the two enum fields.
	 */
	private Long jobId;
	private SyncStatus syncStatus;
	private SyncType syncType;
	private String workspaceId;

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public SyncType getSyncType() {
		return syncType;
	}

	public void setSyncType(SyncType syncType) {
		this.syncType = syncType;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}


}

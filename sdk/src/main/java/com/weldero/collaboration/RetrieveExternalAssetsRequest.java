/*
 * Serializable request bean that holds grouped workspace files, an Asset, and workspace, folder,
 * tool, task and job ids. Every field starts null and is read or written only through its plain
 * getter and setter, with no checks, so a caller fills in the fields it needs before passing the
 * object on.
 */
package com.weldero.collaboration;

import com.eldanex.asset.Asset;
import java.io.Serializable;

/**
 * RetrieveExternalAssetsRequest value type of the collaboration area, carried between the server and its clients.
 */
public class RetrieveExternalAssetsRequest implements Serializable {

	/**
	 * Java deserialization needs the same serialVersionUID on both ends; fields missing from the
	 * stream come back null.
	 */
	private static final long serialVersionUID = 1L;

	private GroupedWorkspaceFiles groupedWorkspaceFiles;
	/**
	 * Tool, task and job ids are boxed Longs, so each stays null until set, while workspace and
	 * folder ids are Strings; jobId has the same Long type as WorkspaceSyncStatus.jobId.
	 */
	private Long toolId;
	private String workspaceId;
	private Asset asset;
	private String folderId;
	private Long taskId;
	private Long jobId;

	public GroupedWorkspaceFiles getGroupedWorkspaceFiles() {
		return groupedWorkspaceFiles;
	}

	public void setGroupedWorkspaceFiles(GroupedWorkspaceFiles groupedWorkspaceFiles) {
		this.groupedWorkspaceFiles = groupedWorkspaceFiles;
	}

	public Long getToolId() {
		return toolId;
	}

	public void setToolId(Long toolId) {
		this.toolId = toolId;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}


}

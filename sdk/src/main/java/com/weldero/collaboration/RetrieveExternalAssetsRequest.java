package com.weldero.collaboration;

import com.eldanex.asset.Asset;
import java.io.Serializable;

/**
 * RetrieveExternalAssetsRequest value type of the collaboration area, carried between the server and its clients.
 */
public class RetrieveExternalAssetsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private GroupedWorkspaceFiles groupedWorkspaceFiles;
	private Object toolId;
	private Object workspaceId;
	private Asset asset;
	private Object folderId;
	private Object taskId;
	private Object jobId;

	public GroupedWorkspaceFiles getGroupedWorkspaceFiles() {
		return groupedWorkspaceFiles;
	}

	public void setGroupedWorkspaceFiles(GroupedWorkspaceFiles groupedWorkspaceFiles) {
		this.groupedWorkspaceFiles = groupedWorkspaceFiles;
	}

	public Object getToolId() {
		return toolId;
	}

	public void setToolId(Object toolId) {
		this.toolId = toolId;
	}

	public Object getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(Object workspaceId) {
		this.workspaceId = workspaceId;
	}

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	public Object getFolderId() {
		return folderId;
	}

	public void setFolderId(Object folderId) {
		this.folderId = folderId;
	}

	public Object getTaskId() {
		return taskId;
	}

	public void setTaskId(Object taskId) {
		this.taskId = taskId;
	}

	public Object getJobId() {
		return jobId;
	}

	public void setJobId(Object jobId) {
		this.jobId = jobId;
	}


}

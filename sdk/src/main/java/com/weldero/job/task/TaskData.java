package com.weldero.job.task;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * TaskData value type of the job.task area, carried between the server and its clients.
 */
public class TaskData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> assetIds;
	private TaskForm taskForm;
	private long assetCount;
	private Long collabServiceId;
	private String workspaceId;
	private String workspaceUrl;
	private boolean authTask;

	public List<AssetIdentifier> getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(List<AssetIdentifier> assetIds) {
		this.assetIds = assetIds;
	}

	public TaskForm getTaskForm() {
		return taskForm;
	}

	public void setTaskForm(TaskForm taskForm) {
		this.taskForm = taskForm;
	}

	public long getAssetCount() {
		return assetCount;
	}

	public void setAssetCount(long assetCount) {
		this.assetCount = assetCount;
	}

	public Long getCollabServiceId() {
		return collabServiceId;
	}

	public void setCollabServiceId(Long collabServiceId) {
		this.collabServiceId = collabServiceId;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public String getWorkspaceUrl() {
		return workspaceUrl;
	}

	public void setWorkspaceUrl(String workspaceUrl) {
		this.workspaceUrl = workspaceUrl;
	}

	public boolean getAuthTask() {
		return authTask;
	}

	public void setAuthTask(boolean authTask) {
		this.authTask = authTask;
	}

	private boolean collabServiceName;

	public boolean getCollabServiceName() {
		return collabServiceName;
	}

	public void setCollabServiceName(boolean collabServiceName) {
		this.collabServiceName = collabServiceName;
	}


}

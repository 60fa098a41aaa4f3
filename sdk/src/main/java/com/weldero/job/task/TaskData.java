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

	/** name of the collaboration service the task's workspace is on */
	private String collabServiceName;

	public String getCollabServiceName() {
		return collabServiceName;
	}

	public void setCollabServiceName(String collabServiceName) {
		this.collabServiceName = collabServiceName;
	}

	/** true for a review task (the assets are approved or rejected in it) */
	private boolean review;
	/** kind of review, e.g. SIMPLE or EXTERNAL */
	private String reviewType;
	/** asset actions offered on the task's action bar */
	private List<String> assetToolbarActions;
	/** asset actions offered inline on each asset of the task */
	private List<String> assetActions;

	public boolean isReview() {
		return review;
	}

	public void setReview(boolean review) {
		this.review = review;
	}

	public String getReviewType() {
		return reviewType;
	}

	public void setReviewType(String reviewType) {
		this.reviewType = reviewType;
	}

	public List<String> getAssetToolbarActions() {
		return assetToolbarActions;
	}

	public void setAssetToolbarActions(List<String> assetToolbarActions) {
		this.assetToolbarActions = assetToolbarActions;
	}

	public List<String> getAssetActions() {
		return assetActions;
	}

	public void setAssetActions(List<String> assetActions) {
		this.assetActions = assetActions;
	}

}

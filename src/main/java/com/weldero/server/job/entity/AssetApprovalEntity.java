/*
 * Serializable holder for one approval record: task id, asset, user, a comment id and the
 * AssetApproval object, reached through plain accessors. Setters never touch other fields.
 */
package com.weldero.server.job.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.task.AssetApproval;

import java.io.Serializable;

public class AssetApprovalEntity implements TeamsEntity, Serializable {

	private Long taskId;
	
	private AssetIdentifier assetId;
	
	private UserIdentifier userId;
	
	private Long approvalCommentId;
	
	private AssetApproval assetApproval;
	
	public Long getTaskId() {
		return taskId;
	}


	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}


	public AssetIdentifier getAssetId() {
		return assetId;
	}


	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}


	public AssetApproval getAssetApproval() {
		return assetApproval;
	}


	public void setAssetApproval(AssetApproval assetApproval) {
		this.assetApproval = assetApproval;
	}

	public Long getApprovalCommentId() {
		return approvalCommentId;
	}


	public void setApprovalCommentId(Long approvalCommentId) {
		this.approvalCommentId = approvalCommentId;
	}


	public UserIdentifier getUserId() {
		return userId;
	}


	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}


	/**
	 * Always null, so callers cannot identify this entity through TeamsEntity and must rely on
	 * taskId, assetId and userId instead.
	 */
	public TeamsIdentifier getEntityId() {
		return null;
	}

}

package com.weldero.job.task;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

import com.eldanex.asset.AssetIdentifier;

/**
 * AssetReviewComment value type of the job.task area, carried between the server and its clients.
 */
public class AssetReviewComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object taskId;
	private AssetIdentifier assetId;
	private UserIdentifier userId;
	private Date commentDate;
	private Object commentId;
	private Object jobId;
	private AssetApprovalState assetApprovalState;

	public Object getTaskId() {
		return taskId;
	}

	public void setTaskId(Object taskId) {
		this.taskId = taskId;
	}

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}

	public Date getCommentDate() {
		return commentDate;
	}

	public void setCommentDate(Date commentDate) {
		this.commentDate = commentDate;
	}

	public Object getCommentId() {
		return commentId;
	}

	public void setCommentId(Object commentId) {
		this.commentId = commentId;
	}

	public Object getJobId() {
		return jobId;
	}

	public void setJobId(Object jobId) {
		this.jobId = jobId;
	}

	public AssetApprovalState getAssetApprovalState() {
		return assetApprovalState;
	}

	public void setAssetApprovalState(AssetApprovalState assetApprovalState) {
		this.assetApprovalState = assetApprovalState;
	}

	private Object comment;

	public Object getComment() {
		return comment;
	}

	public void setComment(Object comment) {
		this.comment = comment;
	}


}

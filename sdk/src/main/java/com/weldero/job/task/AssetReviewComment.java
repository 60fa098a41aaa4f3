/*
 * Holds one review comment on an asset: its text, the commenting user, the date, the approval
 * state given with it, and the ids of the comment, task and job it belongs to. Every field is a
 * plain property with no validation.
 */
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

	/**
	 * Ids are boxed Long, so an unset task, comment or job id reads as null rather than 0.
	 */
	private Long taskId;
	private AssetIdentifier assetId;
	private UserIdentifier userId;
	private Date commentDate;
	private Long commentId;
	private Long jobId;
	/**
	 * Takes APPROVED, NONE or REJECTED from AssetApprovalState, or null when never set.
	 */
	private AssetApprovalState assetApprovalState;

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

	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public AssetApprovalState getAssetApprovalState() {
		return assetApprovalState;
	}

	public void setAssetApprovalState(AssetApprovalState assetApprovalState) {
		this.assetApprovalState = assetApprovalState;
	}

	/**
	 * Free text of the comment; it is declared after the other accessors but is serialized like
	 * every other non-transient field.
	 */
	private String comment;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}


}

/*
 * Holds a review comment together with its approval state as text, and keeps the comment object's
 * enum state in step with that text when the state is set.
 */
package com.weldero.server.job.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.job.task.AssetApprovalState;
import com.weldero.job.task.AssetReviewComment;

public class AssetReviewCommentEntity implements TeamsEntity{

	private Long commentId;
	
	private AssetReviewComment assetReviewComment;
	
	private String assetApprovalState;
	
	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}

	public AssetReviewComment getAssetReviewComment() {
		return assetReviewComment;
	}

	public void setAssetReviewComment(AssetReviewComment assetReviewComment) {
		this.assetReviewComment = assetReviewComment;
	}

	public String getAssetApprovalState() {
		return assetApprovalState;
	}

	/**
	 * Sync runs only if the comment was set first; calling this before setAssetReviewComment
	 * stores the string but leaves the comment unchanged. Matching ignores case, so "rejected"
	 * sets REJECTED, while an unknown value leaves the comment's state as it was.
	 */
	public void setAssetApprovalState(String assetApprovalState) {
		this.assetApprovalState = assetApprovalState;
		if(this.assetReviewComment != null) {
			if(AssetApprovalState.APPROVED.name().equalsIgnoreCase(assetApprovalState)) {
				this.assetReviewComment.setAssetApprovalState(AssetApprovalState.APPROVED);
			} else if(AssetApprovalState.REJECTED.name().equalsIgnoreCase(assetApprovalState)) {
				this.assetReviewComment.setAssetApprovalState(AssetApprovalState.REJECTED);
			} else if(AssetApprovalState.NONE.name().equalsIgnoreCase(assetApprovalState)) {
				this.assetReviewComment.setAssetApprovalState(AssetApprovalState.NONE);
			}
		}
	}

	/**
	 * Returns null; the entity has no TeamsIdentifier.
	 */
	public TeamsIdentifier getEntityId() {
		return null;
	}

}

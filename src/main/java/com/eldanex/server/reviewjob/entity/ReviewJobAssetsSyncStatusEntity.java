/*
 * Wraps a review job's asset sync status for storage, keeping the review job id in its own field,
 * copied from the status when one is given.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetsSyncStatus;
import com.eldanex.server.common.entity.TeamsEntity;

public class ReviewJobAssetsSyncStatusEntity implements TeamsEntity {
	private ReviewJobAssetsSyncStatus reviewJobAssetsSyncStatus;
	private TeamsIdentifier reviewJobId;

	/**
	 * @return the reviewJobAssetsSyncStatus
	 */
	public ReviewJobAssetsSyncStatus getReviewJobAssetsSyncStatus() {
		return reviewJobAssetsSyncStatus;
	}

	/**
	 * @param reviewJobAssetsSyncStatus
	 *            the reviewJobAssetsSyncStatus to set
	 */
	public void setReviewJobAssetsSyncStatus(ReviewJobAssetsSyncStatus reviewJobAssetsSyncStatus) {
		this.reviewJobAssetsSyncStatus = reviewJobAssetsSyncStatus;
	}

	/**
	 * The id is copied once, here; setReviewJobAssetsSyncStatus does not refresh it, so callers
	 * replacing the status must also call setReviewJobId.
	 */
	public ReviewJobAssetsSyncStatusEntity(ReviewJobAssetsSyncStatus reviewJobAssetsSyncStatus) {
		this.reviewJobAssetsSyncStatus = reviewJobAssetsSyncStatus;
		if (reviewJobAssetsSyncStatus != null)
			this.reviewJobId = reviewJobAssetsSyncStatus.getReviewJobId();
	}

	/**
	 * Starts with an empty status object rather than null, but reviewJobId stays null.
	 */
	public ReviewJobAssetsSyncStatusEntity() {
		this.reviewJobAssetsSyncStatus = new ReviewJobAssetsSyncStatus();
	}

	/**
	 * @return the reviewJobId
	 */
	public TeamsIdentifier getReviewJobId() {
		return reviewJobId;
	}

	/**
	 * @param reviewJobId
	 *            the reviewJobId to set
	 */
	public void setReviewJobId(TeamsIdentifier reviewJobId) {
		this.reviewJobId = reviewJobId;
	}

	/**
	 * Always returns null; the review job id is reachable only through getReviewJobId.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}
}

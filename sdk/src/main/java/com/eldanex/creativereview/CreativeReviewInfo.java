/*
 * Holds a review id together with a map from Integer keys to ReviewAssetApprovalInfo entries. Both
 * fields start null. The setters store the given references without copying, so later changes to
 * the map by whoever owns it show through the getter.
 */
package com.eldanex.creativereview;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Map;

/**
 * The creative review of an asset and the reviewers' approvals of it by version.
 */
public class CreativeReviewInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewId;
	private Map<Integer, ReviewAssetApprovalInfo> userReviewStatus;

	public TeamsIdentifier getReviewId()
	{
		return reviewId;
	}

	public void setReviewId(TeamsIdentifier reviewId)
	{
		this.reviewId = reviewId;
	}

	public Map<Integer, ReviewAssetApprovalInfo> getUserReviewStatus()
	{
		return userReviewStatus;
	}

	public void setUserReviewStatus(Map<Integer, ReviewAssetApprovalInfo> userReviewStatus)
	{
		this.userReviewStatus = userReviewStatus;
	}
}

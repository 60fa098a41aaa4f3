/*
 * Sums up one asset's review in a job: a map from an Integer key, the version, to that version's
 * ReviewJobAssetApprovalInfo, plus a comment count.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Map;

/**
 * The approvals of an asset in a review job by version, and its comment count.
 */
public class ReviewJobAssetApprovalSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	/**
	 * Null until set, and the setter keeps the given map itself, not a copy.
	 */
	private Map<Integer, ReviewJobAssetApprovalInfo> reviewApprovalVersionMap;
	/**
	 * Boxed, so it may be null when no count was set, which differs from a count of zero.
	 */
	private Integer commentCount;

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public Map<Integer, ReviewJobAssetApprovalInfo> getReviewApprovalVersionMap()
	{
		return reviewApprovalVersionMap;
	}

	public void setReviewApprovalVersionMap(Map<Integer, ReviewJobAssetApprovalInfo> reviewApprovalVersionMap)
	{
		this.reviewApprovalVersionMap = reviewApprovalVersionMap;
	}

	public Integer getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(Integer commentCount)
	{
		this.commentCount = commentCount;
	}
}

/*
 * Stores one reviewer comment on an asset version in a review job task: who wrote it by id and
 * full name, which asset by both its AssetIdentifier and its original id plus version number,
 * when, the text, and the approval state and final flag it carried.
 */
package com.eldanex.reviewjob;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A review comment on an asset version in a review job, with the approval it gave if any.
 */
public class ReviewJobAssetReviewComment implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id is a TeamsNumberIdentifier, unlike the TeamsIdentifier ids of the job, task and
	 * original asset.
	 */
	private TeamsNumberIdentifier id;
	private TeamsIdentifier reviewJobId;
	private TeamsIdentifier taskId;
	/**
	 * Both the user id and the full name are stored, so a renamed user keeps the name held here
	 * until it is set again.
	 */
	private UserIdentifier userId;
	private String userFullName;
	private AssetIdentifier assetId;
	/**
	 * assetId, originalAssetId and assetVersion are set apart, and nothing checks that they
	 * describe the same asset.
	 */
	private TeamsIdentifier originalAssetId;
	/**
	 * Boxed Integer, so it may be null, unlike the primitive version in ReviewJobAsset.
	 */
	private Integer assetVersion;
	private Date commentDate;
	private String comment;
	/**
	 * Both approval fields may be null, as on a comment that gave no approval.
	 */
	private Boolean finalApproval;
	private ReviewJobAssetApprovalState approvalState;

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public TeamsIdentifier getTaskId()
	{
		return taskId;
	}

	public void setTaskId(TeamsIdentifier taskId)
	{
		this.taskId = taskId;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public void setUserId(UserIdentifier userId)
	{
		this.userId = userId;
	}

	public String getUserFullName()
	{
		return userFullName;
	}

	public void setUserFullName(String userFullName)
	{
		this.userFullName = userFullName;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public TeamsIdentifier getOriginalAssetId()
	{
		return originalAssetId;
	}

	public void setOriginalAssetId(TeamsIdentifier originalAssetId)
	{
		this.originalAssetId = originalAssetId;
	}

	public Integer getAssetVersion()
	{
		return assetVersion;
	}

	public void setAssetVersion(Integer assetVersion)
	{
		this.assetVersion = assetVersion;
	}

	public Date getCommentDate()
	{
		return commentDate;
	}

	public void setCommentDate(Date commentDate)
	{
		this.commentDate = commentDate;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public Boolean getFinalApproval()
	{
		return finalApproval;
	}

	public void setFinalApproval(Boolean finalApproval)
	{
		this.finalApproval = finalApproval;
	}

	public ReviewJobAssetApprovalState getApprovalState()
	{
		return approvalState;
	}

	public void setApprovalState(ReviewJobAssetApprovalState approvalState)
	{
		this.approvalState = approvalState;
	}
}

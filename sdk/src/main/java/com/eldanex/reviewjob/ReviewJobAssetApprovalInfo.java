/*
 * Records one approval decision on an asset within a review job task: the job and task ids, the
 * asset, the ReviewJobAssetApprovalState, who approved as plain text, when, a comment and a
 * final-approval flag.
 */
package com.eldanex.reviewjob;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * One approval of an asset version in a review job: state, user, date and comment.
 */
public class ReviewJobAssetApprovalInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	private TeamsIdentifier taskId;
	/**
	 * The asset is an AssetIdentifier while the job and task use TeamsIdentifier, so the three ids
	 * are not interchangeable.
	 */
	private AssetIdentifier assetId;
	private ReviewJobAssetApprovalState approvalState;
	/**
	 * A String, not the UserIdentifier used for users in ReviewJobAssetReviewComment.
	 */
	private String approvalUser;
	private Date approvalDate;
	private String comment;
	/**
	 * A boxed Boolean that may be null, true or false; unboxing a null into a boolean throws
	 * NullPointerException.
	 */
	private Boolean finalApproval;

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

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId)
	{
		this.assetId = assetId;
	}

	public ReviewJobAssetApprovalState getApprovalState()
	{
		return approvalState;
	}

	public void setApprovalState(ReviewJobAssetApprovalState approvalState)
	{
		this.approvalState = approvalState;
	}

	public String getApprovalUser()
	{
		return approvalUser;
	}

	public void setApprovalUser(String approvalUser)
	{
		this.approvalUser = approvalUser;
	}

	public Date getApprovalDate()
	{
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate)
	{
		this.approvalDate = approvalDate;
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
}

/*
 * Serializable record of how a review job and its space differ. It holds three lists of
 * HightailFileData for new files, new versions and new approval statuses, and three lists of
 * ReviewJobHightailFile records grouped as failed, in progress or not uploaded. The first three
 * lists start empty, while the last three start null until set.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailFileData;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What differs between a Hightail review job and its space: new files, versions and approvals, and files not (yet) uploaded.
 */
public class ReviewJobHightailSyncState implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	/**
	 * The three HightailFileData lists are created empty, so callers can add to them straight away
	 * on a new instance.
	 */
	private List<HightailFileData> newFileList = new ArrayList<HightailFileData>();
	private List<HightailFileData> newFileVersionList = new ArrayList<HightailFileData>();
	private List<HightailFileData> newApprovalStatusList = new ArrayList<HightailFileData>();
	/**
	 * The three ReviewJobHightailFile lists are not created, so they stay null until a setter
	 * supplies one; callers must check for null before adding.
	 */
	private List<ReviewJobHightailFile> failedAssetList;
	private List<ReviewJobHightailFile> inProgressAssetList;
	private List<ReviewJobHightailFile> notUploadedAssetList;

	/**
	 * Leaves reviewJobId null; the lists start as described above.
	 */
	public ReviewJobHightailSyncState()
	{
	}

	/**
	 * Sets only the job id; the list fields get the same initial values as with the no-argument
	 * constructor.
	 */
	public ReviewJobHightailSyncState(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public List<HightailFileData> getNewFileList()
	{
		return newFileList;
	}

	/**
	 * Each setter replaces the stored list by reference, and null is accepted, which undoes the
	 * empty starting value of the first three lists.
	 */
	public void setNewFileList(List<HightailFileData> newFileList)
	{
		this.newFileList = newFileList;
	}

	public List<HightailFileData> getNewFileVersionList()
	{
		return newFileVersionList;
	}

	public void setNewFileVersionList(List<HightailFileData> newFileVersionList)
	{
		this.newFileVersionList = newFileVersionList;
	}

	public List<HightailFileData> getNewApprovalStatusList()
	{
		return newApprovalStatusList;
	}

	public void setNewApprovalStatusList(List<HightailFileData> newApprovalStatusList)
	{
		this.newApprovalStatusList = newApprovalStatusList;
	}

	public List<ReviewJobHightailFile> getFailedAssetList()
	{
		return failedAssetList;
	}

	public void setFailedAssetList(List<ReviewJobHightailFile> failedAssetList)
	{
		this.failedAssetList = failedAssetList;
	}

	public List<ReviewJobHightailFile> getInProgressAssetList()
	{
		return inProgressAssetList;
	}

	public void setInProgressAssetList(List<ReviewJobHightailFile> inProgressAssetList)
	{
		this.inProgressAssetList = inProgressAssetList;
	}

	public List<ReviewJobHightailFile> getNotUploadedAssetList()
	{
		return notUploadedAssetList;
	}

	public void setNotUploadedAssetList(List<ReviewJobHightailFile> notUploadedAssetList)
	{
		this.notUploadedAssetList = notUploadedAssetList;
	}
}

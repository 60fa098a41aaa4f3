/*
 * Serializable holder for the editable fields of a review job. Reference fields (name,
 * description, folder, due date, type, priority and mode ids, enhanced reviews, closing comments,
 * thumbnail id) start null. The six boolean flags at the end start false. Every accessor only
 * stores or returns the value, with no checks or defaults.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * The editable fields of a review job.
 */
public class ReviewJobEditData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	/**
	 * Folder and thumbnail ids are TeamsIdentifier objects held by reference; no check is made
	 * that they are non-null.
	 */
	private TeamsIdentifier folderId;
	/**
	 * Holds the caller's Date object, not a copy.
	 */
	private Date dueDate;
	/**
	 * The type, priority and mode ids are nullable Integers with no range check, so null and any
	 * integer both pass through unchanged.
	 */
	private Integer typeId;
	private Integer priorityId;
	private Integer modeId;
	/**
	 * A Boolean, so unlike the flags below it can be null when the caller never sets it.
	 */
	private Boolean enhancedReviews;
	/**
	 * Free text stored as given; empty and null are kept as they are.
	 */
	private String closingComments;
	private TeamsIdentifier thumbnailOriginalId;
	/**
	 * These six primitive flags can never be null: an instance always holds a value for each,
	 * false unless a setter sets true.
	 */
	private boolean notifyWhenNewAsset;
	private boolean notifyWhenNewVersion;
	private boolean notifyWhenTaskAssigned;
	private boolean notifyWhenTaskCompleted;
	private boolean deleteRejectedAssets;
	private boolean updateApprovedAssetsWithStatus;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public TeamsIdentifier getFolderId()
	{
		return folderId;
	}

	public void setFolderId(TeamsIdentifier folderId)
	{
		this.folderId = folderId;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	public Integer getTypeId()
	{
		return typeId;
	}

	public void setTypeId(Integer typeId)
	{
		this.typeId = typeId;
	}

	public Integer getPriorityId()
	{
		return priorityId;
	}

	public void setPriorityId(Integer priorityId)
	{
		this.priorityId = priorityId;
	}

	public Integer getModeId()
	{
		return modeId;
	}

	public void setModeId(Integer modeId)
	{
		this.modeId = modeId;
	}

	public Boolean getEnhancedReviews()
	{
		return enhancedReviews;
	}

	public void setEnhancedReviews(Boolean enhancedReviews)
	{
		this.enhancedReviews = enhancedReviews;
	}

	public String getClosingComments()
	{
		return closingComments;
	}

	public void setClosingComments(String closingComments)
	{
		this.closingComments = closingComments;
	}

	public TeamsIdentifier getThumbnailOriginalId()
	{
		return thumbnailOriginalId;
	}

	public void setThumbnailOriginalId(TeamsIdentifier thumbnailOriginalId)
	{
		this.thumbnailOriginalId = thumbnailOriginalId;
	}

	/**
	 * Boolean accessors use the get prefix rather than is, so any name-based mapping sees property
	 * names such as notifyWhenNewAsset through getNotifyWhenNewAsset.
	 */
	public boolean getNotifyWhenNewAsset()
	{
		return notifyWhenNewAsset;
	}

	public void setNotifyWhenNewAsset(boolean notifyWhenNewAsset)
	{
		this.notifyWhenNewAsset = notifyWhenNewAsset;
	}

	public boolean getNotifyWhenNewVersion()
	{
		return notifyWhenNewVersion;
	}

	public void setNotifyWhenNewVersion(boolean notifyWhenNewVersion)
	{
		this.notifyWhenNewVersion = notifyWhenNewVersion;
	}

	public boolean getNotifyWhenTaskAssigned()
	{
		return notifyWhenTaskAssigned;
	}

	public void setNotifyWhenTaskAssigned(boolean notifyWhenTaskAssigned)
	{
		this.notifyWhenTaskAssigned = notifyWhenTaskAssigned;
	}

	public boolean getNotifyWhenTaskCompleted()
	{
		return notifyWhenTaskCompleted;
	}

	public void setNotifyWhenTaskCompleted(boolean notifyWhenTaskCompleted)
	{
		this.notifyWhenTaskCompleted = notifyWhenTaskCompleted;
	}

	public boolean getDeleteRejectedAssets()
	{
		return deleteRejectedAssets;
	}

	public void setDeleteRejectedAssets(boolean deleteRejectedAssets)
	{
		this.deleteRejectedAssets = deleteRejectedAssets;
	}

	public boolean getUpdateApprovedAssetsWithStatus()
	{
		return updateApprovedAssetsWithStatus;
	}

	public void setUpdateApprovedAssetsWithStatus(boolean updateApprovedAssetsWithStatus)
	{
		this.updateApprovedAssetsWithStatus = updateApprovedAssetsWithStatus;
	}
}

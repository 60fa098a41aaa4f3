/*
 * Serializable record of one creative review: identity and text, status, priority, type and mode,
 * the related item and folder, and who owned, started, closed and deleted it, with the matching
 * dates. It also holds a thumbnail, four behaviour flags and the list of reviewers. It is a plain
 * holder: every setter stores its argument as given, and nothing checks that the dates, users and
 * flags agree with each other.
 */
package com.eldanex.creativereview;

import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A creative review: assets that reviewers approve or reject, with its settings, dates and reviewers.
 */
public class CreativeReview implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Identifier of the review itself; reviewItemId and thumbnailAssetId are separate
	 * TeamsIdentifier values.
	 */
	private TeamsIdentifier id;
	private String name;
	private String description;
	/**
	 * Status, priority, type and mode are separate types, each null until set.
	 */
	private ReviewStatus status;
	private ReviewPriority priority;
	private ReviewType type;
	private ReviewMode mode;
	private TeamsIdentifier reviewItemId;
	private String folderName;
	/**
	 * Users are held as UserIdentifier, while initiatorName and startedUser are plain strings set
	 * independently of them.
	 */
	private UserIdentifier ownerUserId;
	private String initiatorName;
	/**
	 * Date objects are mutable and stored by reference, so a caller that changes a returned Date
	 * changes this review's value too.
	 */
	private Date created;
	private Date started;
	private UserIdentifier startUserId;
	private String startedUser;
	private Date dueDate;
	private Date completed;
	private UserIdentifier closeUserId;
	/**
	 * Free-text comments stored without any length or content check.
	 */
	private String closingComments;
	/**
	 * The deleted date, the deleting user and the isDeleted flag are set separately; setting one
	 * never updates the others.
	 */
	private Date deleted;
	private UserIdentifier deleteUserId;
	/**
	 * The accessors are getIsDeleted and setIsDeleted, so the JavaBeans property name is
	 * isDeleted, not deleted.
	 */
	private boolean isDeleted;
	/**
	 * Holds an id and, separately, the ContentInfo for the thumbnail; nothing here keeps the two
	 * consistent.
	 */
	private TeamsIdentifier thumbnailAssetId;
	private ContentInfo thumbnailInfo;
	/**
	 * Both start false, and their getters use the get prefix rather than is.
	 */
	private boolean deleteRejectedAssets;
	private boolean updateApprovedAssetsWithStatus;
	/**
	 * The two notification flags start true, unlike every other boolean here, so a review built
	 * with the no-argument constructor has them switched on.
	 */
	private boolean notifyWhenNewAsset = true;
	private boolean notifyWhenNewVersion = true;
	/**
	 * Stored as given with no copy; it is null until set, and the getter hands back the same list.
	 */
	private List<Reviewer> reviewers;

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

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

	public ReviewStatus getStatus()
	{
		return status;
	}

	public void setStatus(ReviewStatus status)
	{
		this.status = status;
	}

	public ReviewPriority getPriority()
	{
		return priority;
	}

	public void setPriority(ReviewPriority priority)
	{
		this.priority = priority;
	}

	public ReviewType getType()
	{
		return type;
	}

	public void setType(ReviewType type)
	{
		this.type = type;
	}

	public ReviewMode getMode()
	{
		return mode;
	}

	public void setMode(ReviewMode mode)
	{
		this.mode = mode;
	}

	public TeamsIdentifier getReviewItemId()
	{
		return reviewItemId;
	}

	public void setReviewItemId(TeamsIdentifier reviewItemId)
	{
		this.reviewItemId = reviewItemId;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	public UserIdentifier getOwnerUserId()
	{
		return ownerUserId;
	}

	public void setOwnerUserId(UserIdentifier ownerUserId)
	{
		this.ownerUserId = ownerUserId;
	}

	public String getInitiatorName()
	{
		return initiatorName;
	}

	public void setInitiatorName(String initiatorName)
	{
		this.initiatorName = initiatorName;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public Date getStarted()
	{
		return started;
	}

	public void setStarted(Date started)
	{
		this.started = started;
	}

	public UserIdentifier getStartUserId()
	{
		return startUserId;
	}

	public void setStartUserId(UserIdentifier startUserId)
	{
		this.startUserId = startUserId;
	}

	public String getStartedUser()
	{
		return startedUser;
	}

	public void setStartedUser(String startedUser)
	{
		this.startedUser = startedUser;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	public Date getCompleted()
	{
		return completed;
	}

	public void setCompleted(Date completed)
	{
		this.completed = completed;
	}

	public UserIdentifier getCloseUserId()
	{
		return closeUserId;
	}

	public void setCloseUserId(UserIdentifier closeUserId)
	{
		this.closeUserId = closeUserId;
	}

	public String getClosingComments()
	{
		return closingComments;
	}

	public void setClosingComments(String closingComments)
	{
		this.closingComments = closingComments;
	}

	public Date getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Date deleted)
	{
		this.deleted = deleted;
	}

	public UserIdentifier getDeleteUserId()
	{
		return deleteUserId;
	}

	public void setDeleteUserId(UserIdentifier deleteUserId)
	{
		this.deleteUserId = deleteUserId;
	}

	public boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	public TeamsIdentifier getThumbnailAssetId()
	{
		return thumbnailAssetId;
	}

	public void setThumbnailAssetId(TeamsIdentifier thumbnailAssetId)
	{
		this.thumbnailAssetId = thumbnailAssetId;
	}

	public ContentInfo getThumbnailInfo()
	{
		return thumbnailInfo;
	}

	public void setThumbnailInfo(ContentInfo thumbnailInfo)
	{
		this.thumbnailInfo = thumbnailInfo;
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

	public List<Reviewer> getReviewers()
	{
		return reviewers;
	}

	public void setReviewers(List<Reviewer> reviewers)
	{
		this.reviewers = reviewers;
	}
}

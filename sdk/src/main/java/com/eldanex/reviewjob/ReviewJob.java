/*
 * Holds one review job as a serializable bean: its identity and name, status, type, priority and
 * mode, folder, the dates of its life, the users who started, closed or deleted it, notification
 * and asset-handling switches, Hightail settings, participants and a task summary. It has no logic
 * of its own: each field has only a getter and a setter, nothing checks one field against another,
 * and no equals or hashCode is defined, so two instances are equal only when they are the same
 * object.
 */
package com.eldanex.reviewjob;

import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A review job: assets that participants review in tasks, with its settings, dates and participants.
 */
public class ReviewJob implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps Java serialization from computing one from the class shape,
	 * so adding a field does not by itself make older serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	/**
	 * The status, type, priority and mode objects are null until set; nothing here fills in
	 * defaults.
	 */
	private ReviewJobStatus status;
	private ReviewJobType type;
	private ReviewJobPriority priority;
	private ReviewJobMode mode;
	/**
	 * Boxed Integer, unlike the typed fields around it, so it may be null; unboxing a null style
	 * into an int throws NullPointerException.
	 */
	private Integer style;
	/**
	 * Folder id and folder name are held apart, and setting one does not change the other, so both
	 * must be set to stay in agreement.
	 */
	private TeamsIdentifier folderId;
	private String folderName;
	/**
	 * Getters hand back the stored Date objects themselves, and Date is mutable, so changing a
	 * returned date changes this job too.
	 */
	private Date dueDate;
	private Date createDate;
	private Date startDate;
	private Date completedDate;
	private Date deleteDate;
	/**
	 * Four separate user ids, one per action; each is null until its setter runs.
	 */
	private UserIdentifier initiatorUserId;
	private UserIdentifier startUserId;
	private UserIdentifier closeUserId;
	private UserIdentifier deleteUserId;
	private String closingComments;
	/**
	 * A primitive, so false by default; its accessors getIsDeleted and setIsDeleted give the
	 * JavaBeans property the name isDeleted rather than deleted.
	 */
	private boolean isDeleted;
	/**
	 * thumbnailOriginalId and thumbnailInfo are set independently; nothing keeps the content info
	 * matched to the id.
	 */
	private TeamsIdentifier thumbnailOriginalId;
	private ContentInfo thumbnailInfo;
	/**
	 * These boolean switches are primitives, so each is false until set, also when a job is read
	 * from an older serialized form lacking the field.
	 */
	private boolean notifyWhenNewAsset;
	private boolean notifyWhenNewVersion;
	private boolean notifyWhenTaskAssigned;
	private boolean notifyWhenTaskCompleted;
	private boolean deleteRejectedAssets;
	private boolean updateApprovedAssetsWithStatus;
	private boolean enhancedReviews;
	/**
	 * hightailReviews, hightailAccessCode and hightailSpace are stored separately; nothing here
	 * requires the code or the space when the flag is true.
	 */
	private boolean hightailReviews;
	private String hightailAccessCode;
	private ReviewJobHightailSpace hightailSpace;
	private String activityName;
	/**
	 * Defaults to false like the other switches; the activity limit and the sync limit are
	 * independent of each other.
	 */
	private boolean limitActivityToApprovedAssets;
	private boolean limitSyncToApprovedAssets;
	/**
	 * Internal and external participants live in two lists of different element types, each null
	 * until set and stored as given, not copied.
	 */
	private List<ReviewJobParticipant> participantList;
	private List<ReviewJobExternalParticipant> externalParticipantList;
	/**
	 * Null until set; it is not recomputed from the participant lists or anything else in this
	 * class.
	 */
	private ReviewJobTaskSummary taskSummary;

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

	public ReviewJobStatus getStatus()
	{
		return status;
	}

	public void setStatus(ReviewJobStatus status)
	{
		this.status = status;
	}

	public ReviewJobType getType()
	{
		return type;
	}

	public void setType(ReviewJobType type)
	{
		this.type = type;
	}

	public ReviewJobPriority getPriority()
	{
		return priority;
	}

	public void setPriority(ReviewJobPriority priority)
	{
		this.priority = priority;
	}

	public ReviewJobMode getMode()
	{
		return mode;
	}

	public void setMode(ReviewJobMode mode)
	{
		this.mode = mode;
	}

	public Integer getStyle()
	{
		return style;
	}

	public void setStyle(Integer style)
	{
		this.style = style;
	}

	public TeamsIdentifier getFolderId()
	{
		return folderId;
	}

	public void setFolderId(TeamsIdentifier folderId)
	{
		this.folderId = folderId;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getCompletedDate()
	{
		return completedDate;
	}

	public void setCompletedDate(Date completedDate)
	{
		this.completedDate = completedDate;
	}

	public Date getDeleteDate()
	{
		return deleteDate;
	}

	public void setDeleteDate(Date deleteDate)
	{
		this.deleteDate = deleteDate;
	}

	public UserIdentifier getInitiatorUserId()
	{
		return initiatorUserId;
	}

	public void setInitiatorUserId(UserIdentifier initiatorUserId)
	{
		this.initiatorUserId = initiatorUserId;
	}

	public UserIdentifier getStartUserId()
	{
		return startUserId;
	}

	public void setStartUserId(UserIdentifier startUserId)
	{
		this.startUserId = startUserId;
	}

	public UserIdentifier getCloseUserId()
	{
		return closeUserId;
	}

	public void setCloseUserId(UserIdentifier closeUserId)
	{
		this.closeUserId = closeUserId;
	}

	public UserIdentifier getDeleteUserId()
	{
		return deleteUserId;
	}

	public void setDeleteUserId(UserIdentifier deleteUserId)
	{
		this.deleteUserId = deleteUserId;
	}

	public String getClosingComments()
	{
		return closingComments;
	}

	public void setClosingComments(String closingComments)
	{
		this.closingComments = closingComments;
	}

	public boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	public TeamsIdentifier getThumbnailOriginalId()
	{
		return thumbnailOriginalId;
	}

	public void setThumbnailOriginalId(TeamsIdentifier thumbnailOriginalId)
	{
		this.thumbnailOriginalId = thumbnailOriginalId;
	}

	public ContentInfo getThumbnailInfo()
	{
		return thumbnailInfo;
	}

	public void setThumbnailInfo(ContentInfo thumbnailInfo)
	{
		this.thumbnailInfo = thumbnailInfo;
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

	public boolean getEnhancedReviews()
	{
		return enhancedReviews;
	}

	public void setEnhancedReviews(boolean enhancedReviews)
	{
		this.enhancedReviews = enhancedReviews;
	}

	public boolean getHightailReviews()
	{
		return hightailReviews;
	}

	public void setHightailReviews(boolean hightailReviews)
	{
		this.hightailReviews = hightailReviews;
	}

	public String getHightailAccessCode()
	{
		return hightailAccessCode;
	}

	public void setHightailAccessCode(String hightailAccessCode)
	{
		this.hightailAccessCode = hightailAccessCode;
	}

	public ReviewJobHightailSpace getHightailSpace()
	{
		return hightailSpace;
	}

	public void setHightailSpace(ReviewJobHightailSpace hightailSpace)
	{
		this.hightailSpace = hightailSpace;
	}

	public String getActivityName()
	{
		return activityName;
	}

	public void setActivityName(String activityName)
	{
		this.activityName = activityName;
	}

	public boolean getLimitActivityToApprovedAssets()
	{
		return limitActivityToApprovedAssets;
	}

	public void setLimitActivityToApprovedAssets(boolean limitActivityToApprovedAssets)
	{
		this.limitActivityToApprovedAssets = limitActivityToApprovedAssets;
	}

	public boolean getLimitSyncToApprovedAssets()
	{
		return limitSyncToApprovedAssets;
	}

	public void setLimitSyncToApprovedAssets(boolean limitSyncToApprovedAssets)
	{
		this.limitSyncToApprovedAssets = limitSyncToApprovedAssets;
	}

	public List<ReviewJobParticipant> getParticipantList()
	{
		return participantList;
	}

	/**
	 * Keeps the caller's list itself, so edits to that list after this call show through
	 * getParticipantList.
	 */
	public void setParticipantList(List<ReviewJobParticipant> participantList)
	{
		this.participantList = participantList;
	}

	public List<ReviewJobExternalParticipant> getExternalParticipantList()
	{
		return externalParticipantList;
	}

	public void setExternalParticipantList(List<ReviewJobExternalParticipant> externalParticipantList)
	{
		this.externalParticipantList = externalParticipantList;
	}

	public ReviewJobTaskSummary getTaskSummary()
	{
		return taskSummary;
	}

	public void setTaskSummary(ReviewJobTaskSummary taskSummary)
	{
		this.taskSummary = taskSummary;
	}
}

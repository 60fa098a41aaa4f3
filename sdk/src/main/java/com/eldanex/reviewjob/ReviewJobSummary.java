/*
 * Holds a copy of a task's parent job on the task, so a task can report the job's name, folder,
 * dates and state without a separate job lookup. ReviewJobTask.isActive reads the active flag kept
 * here.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * The parent job of a review job task as the task carries it; active while the job is in progress.
 */
public class ReviewJobSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	private ReviewJobStatus status;
	private ReviewJobMode mode;
	private TeamsIdentifier folderId;
	private String folderName;
	private Date dueDate;
	/**
	 * A UserIdentifier, unlike the job and folder ids, which are TeamsIdentifier values.
	 */
	private UserIdentifier initiatorUserId;
	private boolean enhancedReviews;
	/**
	 * A ReviewJobParticipant, the same type that task assignees are held as.
	 */
	private ReviewJobParticipant currentUser;
	/**
	 * Stored as given rather than derived from status, so it and status can disagree if they are
	 * set separately. It starts false, which makes every task holding this summary inactive until
	 * it is set.
	 */
	private boolean active;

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

	public ReviewJobMode getMode()
	{
		return mode;
	}

	public void setMode(ReviewJobMode mode)
	{
		this.mode = mode;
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

	public UserIdentifier getInitiatorUserId()
	{
		return initiatorUserId;
	}

	public void setInitiatorUserId(UserIdentifier initiatorUserId)
	{
		this.initiatorUserId = initiatorUserId;
	}

	public boolean getEnhancedReviews()
	{
		return enhancedReviews;
	}

	public void setEnhancedReviews(boolean enhancedReviews)
	{
		this.enhancedReviews = enhancedReviews;
	}

	public ReviewJobParticipant getCurrentUser()
	{
		return currentUser;
	}

	public void setCurrentUser(ReviewJobParticipant currentUser)
	{
		this.currentUser = currentUser;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}

/*
 * Holds one task with its assignments and a copy of its parent job. isActive combines the task's
 * delete flag with the parent copy's active flag, and the assignee helpers walk
 * taskAssignedDetailList, skipping entries without an assignee. The list starts empty, but its
 * setter accepts null, so each helper checks for null before iterating.
 */
package com.eldanex.reviewjob;

import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A task of a review job: what its assignees do with the job's assets, by when, and how far they are.
 */
public class ReviewJobTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private TeamsIdentifier reviewJobId;
	private String name;
	private String description;
	private ReviewJobTaskType taskType;
	private ReviewJobTaskStatus taskStatus;
	private ReviewJobPriority priority;
	private Date createDate;
	private Date dueDate;
	private boolean isDeleted;
	private TeamsIdentifier thumbnailOriginalId;
	private ContentInfo thumbnailInfo;
	private ReviewJobParticipant participant;
	private ReviewJobSummary parentJobInfo;
	/**
	 * Starts as an empty list so a new task reports no assignees; the getter returns this same
	 * list, so adding to what it returns changes the task.
	 */
	private List<ReviewJobTaskAssignDetail> taskAssignedDetailList = new ArrayList<ReviewJobTaskAssignDetail>();

	/**
	 * A task is active while it is not deleted and its job is in progress.
	 */
	public boolean isActive()
	{
		// A missing parent copy counts as inactive: with isDeleted false and parentJobInfo null
		// the result is false, and with a parent whose active flag is true it is true.
		return !isDeleted && parentJobInfo != null && parentJobInfo.isActive();
	}

	/**
	 * @return true when the task has at least one assignee
	 */
	public boolean isTaskAssigned()
	{
		// Counts entries, not users: a list holding one detail with a null assignee still returns
		// true, though getTaskAssigneeUserIdsList would then give an empty list.
		return taskAssignedDetailList != null && !taskAssignedDetailList.isEmpty();
	}

	/**
	 * @return the user ids of the task's assignees, in assignment order
	 */
	public List<UserIdentifier> getTaskAssigneeUserIdsList()
	{
		// Always a new list, never null; for three details where one has a null assignee it holds
		// two ids. Duplicate user ids are kept.
		List<UserIdentifier> ids = new ArrayList<UserIdentifier>();
		if (taskAssignedDetailList != null)
		{
			for (ReviewJobTaskAssignDetail detail : taskAssignedDetailList)
			{
				if (detail.getTaskAssignee() != null && detail.getTaskAssignee().getUserId() != null)
				{
					ids.add(detail.getTaskAssignee().getUserId());
				}
			}
		}
		return ids;
	}

	/**
	 * @return the assignment of the user with this id, or null when the user is not an assignee
	 */
	public ReviewJobTaskAssignDetail getDetailByUserId(TeamsIdentifier userId)
	{
		// A null id or a null list returns null at once, the same answer as for a user who is not
		// assigned.
		if (userId == null || taskAssignedDetailList == null)
		{
			return null;
		}
		for (ReviewJobTaskAssignDetail detail : taskAssignedDetailList)
		{
			// Matching goes through equalsId on the given id, and the first matching detail in
			// list order is returned, so a duplicated assignee yields the earlier entry.
			if (detail.getTaskAssignee() != null && userId.equalsId(detail.getTaskAssignee().getUserId()))
			{
				return detail;
			}
		}
		return null;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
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

	public ReviewJobTaskType getTaskType()
	{
		return taskType;
	}

	public void setTaskType(ReviewJobTaskType taskType)
	{
		this.taskType = taskType;
	}

	public ReviewJobTaskStatus getTaskStatus()
	{
		return taskStatus;
	}

	public void setTaskStatus(ReviewJobTaskStatus taskStatus)
	{
		this.taskStatus = taskStatus;
	}

	public ReviewJobPriority getPriority()
	{
		return priority;
	}

	public void setPriority(ReviewJobPriority priority)
	{
		this.priority = priority;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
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

	public ReviewJobParticipant getParticipant()
	{
		return participant;
	}

	public void setParticipant(ReviewJobParticipant participant)
	{
		this.participant = participant;
	}

	public ReviewJobSummary getParentJobInfo()
	{
		return parentJobInfo;
	}

	public void setParentJobInfo(ReviewJobSummary parentJobInfo)
	{
		this.parentJobInfo = parentJobInfo;
	}

	public List<ReviewJobTaskAssignDetail> getTaskAssignedDetailList()
	{
		return taskAssignedDetailList;
	}

	public void setTaskAssignedDetailList(List<ReviewJobTaskAssignDetail> taskAssignedDetailList)
	{
		this.taskAssignedDetailList = taskAssignedDetailList;
	}
}

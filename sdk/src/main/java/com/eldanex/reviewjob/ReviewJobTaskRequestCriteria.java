/*
 * Bundles the filters, sort and paging for retrieveTaskListByCriteria, whose answer is a
 * ReviewJobTaskList. Lists are held by reference, and every field except populateParticipantMember
 * starts at null or zero.
 */
package com.eldanex.reviewjob;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Which review job tasks a search returns, in what order and which page.
 */
public class ReviewJobTaskRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	/**
	 * A UserIdentifier, while the job filter above is a TeamsIdentifier.
	 */
	private UserIdentifier participantUserId;
	private String keyword;
	/**
	 * The status, type and priority filters take the same value objects that the service lookup
	 * calls return, such as those from getAllTaskStatuses.
	 */
	private List<ReviewJobTaskStatus> statusList;
	private List<ReviewJobTaskType> typeList;
	private List<ReviewJobPriority> priorityList;
	/**
	 * Due dates can be given as an explicit start and end or as a list of DueDateRange values;
	 * this class does nothing to reconcile the two.
	 */
	private Date reviewTaskDueDateStart;
	private Date reviewTaskDueDateEnd;
	private List<DueDateRange> reviewTaskDueDates;
	/**
	 * Uses the task sort criteria, whose fields name task properties such as dueDate or
	 * priority.id.
	 */
	private ReviewJobTaskSortCriteria reviewTaskSortCriteria;
	/**
	 * The only field with a non-default start value: it is true on a new criteria until set to
	 * false.
	 */
	private boolean populateParticipantMember = true;
	/**
	 * Paging is by an int offset and size, both zero until set; what a zero count means is decided
	 * by the service.
	 */
	private int startIndex;
	private int count;

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public UserIdentifier getParticipantUserId()
	{
		return participantUserId;
	}

	public void setParticipantUserId(UserIdentifier participantUserId)
	{
		this.participantUserId = participantUserId;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}

	public List<ReviewJobTaskStatus> getStatusList()
	{
		return statusList;
	}

	public void setStatusList(List<ReviewJobTaskStatus> statusList)
	{
		this.statusList = statusList;
	}

	public List<ReviewJobTaskType> getTypeList()
	{
		return typeList;
	}

	public void setTypeList(List<ReviewJobTaskType> typeList)
	{
		this.typeList = typeList;
	}

	public List<ReviewJobPriority> getPriorityList()
	{
		return priorityList;
	}

	public void setPriorityList(List<ReviewJobPriority> priorityList)
	{
		this.priorityList = priorityList;
	}

	public Date getReviewTaskDueDateStart()
	{
		return reviewTaskDueDateStart;
	}

	public void setReviewTaskDueDateStart(Date reviewTaskDueDateStart)
	{
		this.reviewTaskDueDateStart = reviewTaskDueDateStart;
	}

	public Date getReviewTaskDueDateEnd()
	{
		return reviewTaskDueDateEnd;
	}

	public void setReviewTaskDueDateEnd(Date reviewTaskDueDateEnd)
	{
		this.reviewTaskDueDateEnd = reviewTaskDueDateEnd;
	}

	public List<DueDateRange> getReviewTaskDueDates()
	{
		return reviewTaskDueDates;
	}

	public void setReviewTaskDueDates(List<DueDateRange> reviewTaskDueDates)
	{
		this.reviewTaskDueDates = reviewTaskDueDates;
	}

	public ReviewJobTaskSortCriteria getReviewTaskSortCriteria()
	{
		return reviewTaskSortCriteria;
	}

	public void setReviewTaskSortCriteria(ReviewJobTaskSortCriteria reviewTaskSortCriteria)
	{
		this.reviewTaskSortCriteria = reviewTaskSortCriteria;
	}

	public boolean getPopulateParticipantMember()
	{
		return populateParticipantMember;
	}

	public void setPopulateParticipantMember(boolean populateParticipantMember)
	{
		this.populateParticipantMember = populateParticipantMember;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}

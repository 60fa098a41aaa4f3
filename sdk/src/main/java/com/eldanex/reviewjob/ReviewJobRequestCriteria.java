/*
 * Serializable set of search criteria for review jobs. It holds filters (participant, manager
 * role, initiator, keyword, status, type, priority, due dates), a sort, three flags for extra
 * data, and paging by start index and count. Every field is stored as given, with no checks,
 * defaults or links between fields.
 */
package com.eldanex.reviewjob;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Which review jobs a search returns, in what order and which page.
 */
public class ReviewJobRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Together with participantFilter, this sets whose participation the search looks at; both are
	 * null until set.
	 */
	private UserIdentifier participantUserId;
	private ReviewJobConstants.PARTICIPANT_RETRIEVAL participantFilter;
	/**
	 * Null when unset, which is separate from MANAGER_FILTER.ALL; this class sets no default.
	 */
	private ReviewJobConstants.MANAGER_FILTER managerFilter;
	private UserIdentifier initiatorUserId;
	/**
	 * Stored as given: null, empty and blank strings are all kept unchanged.
	 */
	private String keyword;
	/**
	 * The status, type and priority filters are lists of full objects, not ids; each is null until
	 * set, and an empty list is kept as given.
	 */
	private List<ReviewJobStatus> statusList;
	private List<ReviewJobType> typeList;
	private List<ReviewJobPriority> priorityList;
	/**
	 * The start and end dates are separate nullable Dates; nothing here checks that start comes
	 * before end.
	 */
	private Date reviewJobDueDateStart;
	private Date reviewJobDueDateEnd;
	/**
	 * A list of DueDateRange values kept next to the explicit start and end dates; this class does
	 * not choose which one applies when both are set.
	 */
	private List<DueDateRange> reviewJobDueDates;
	/**
	 * Null when no sort is set.
	 */
	private ReviewJobSortCriteria reviewJobSortCriteria;
	/**
	 * These three flags are primitives, so each one is false until set true.
	 */
	private boolean retrieveCompletedReviewJobs;
	private boolean retrieveTaskSummaries;
	private boolean retrieveParticipantTaskSummaries;
	/**
	 * Both paging ints default to 0; nothing here checks that startIndex is non-negative or that
	 * count is positive.
	 */
	private int startIndex;
	private int count;

	public UserIdentifier getParticipantUserId()
	{
		return participantUserId;
	}

	public void setParticipantUserId(UserIdentifier participantUserId)
	{
		this.participantUserId = participantUserId;
	}

	public ReviewJobConstants.PARTICIPANT_RETRIEVAL getParticipantFilter()
	{
		return participantFilter;
	}

	public void setParticipantFilter(ReviewJobConstants.PARTICIPANT_RETRIEVAL participantFilter)
	{
		this.participantFilter = participantFilter;
	}

	public ReviewJobConstants.MANAGER_FILTER getManagerFilter()
	{
		return managerFilter;
	}

	public void setManagerFilter(ReviewJobConstants.MANAGER_FILTER managerFilter)
	{
		this.managerFilter = managerFilter;
	}

	public UserIdentifier getInitiatorUserId()
	{
		return initiatorUserId;
	}

	public void setInitiatorUserId(UserIdentifier initiatorUserId)
	{
		this.initiatorUserId = initiatorUserId;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}

	public List<ReviewJobStatus> getStatusList()
	{
		return statusList;
	}

	public void setStatusList(List<ReviewJobStatus> statusList)
	{
		this.statusList = statusList;
	}

	public List<ReviewJobType> getTypeList()
	{
		return typeList;
	}

	public void setTypeList(List<ReviewJobType> typeList)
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

	public Date getReviewJobDueDateStart()
	{
		return reviewJobDueDateStart;
	}

	public void setReviewJobDueDateStart(Date reviewJobDueDateStart)
	{
		this.reviewJobDueDateStart = reviewJobDueDateStart;
	}

	public Date getReviewJobDueDateEnd()
	{
		return reviewJobDueDateEnd;
	}

	public void setReviewJobDueDateEnd(Date reviewJobDueDateEnd)
	{
		this.reviewJobDueDateEnd = reviewJobDueDateEnd;
	}

	public List<DueDateRange> getReviewJobDueDates()
	{
		return reviewJobDueDates;
	}

	public void setReviewJobDueDates(List<DueDateRange> reviewJobDueDates)
	{
		this.reviewJobDueDates = reviewJobDueDates;
	}

	public ReviewJobSortCriteria getReviewJobSortCriteria()
	{
		return reviewJobSortCriteria;
	}

	public void setReviewJobSortCriteria(ReviewJobSortCriteria reviewJobSortCriteria)
	{
		this.reviewJobSortCriteria = reviewJobSortCriteria;
	}

	/**
	 * The flags use is-getters, unlike the get-style boolean accessors in the other classes of
	 * this package.
	 */
	public boolean isRetrieveCompletedReviewJobs()
	{
		return retrieveCompletedReviewJobs;
	}

	public void setRetrieveCompletedReviewJobs(boolean retrieveCompletedReviewJobs)
	{
		this.retrieveCompletedReviewJobs = retrieveCompletedReviewJobs;
	}

	public boolean isRetrieveTaskSummaries()
	{
		return retrieveTaskSummaries;
	}

	public void setRetrieveTaskSummaries(boolean retrieveTaskSummaries)
	{
		this.retrieveTaskSummaries = retrieveTaskSummaries;
	}

	public boolean isRetrieveParticipantTaskSummaries()
	{
		return retrieveParticipantTaskSummaries;
	}

	public void setRetrieveParticipantTaskSummaries(boolean retrieveParticipantTaskSummaries)
	{
		this.retrieveParticipantTaskSummaries = retrieveParticipantTaskSummaries;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	/**
	 * Stored unchecked: a negative value is kept as it is.
	 */
	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Stored unchecked, and 0 is a valid value here.
	 */
	public void setCount(int count)
	{
		this.count = count;
	}
}

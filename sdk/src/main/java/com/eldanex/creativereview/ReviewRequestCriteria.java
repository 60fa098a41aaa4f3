/*
 * Gathers the filter, sort and paging options of a review search into one serializable object,
 * which retrieveReviewsByCriteria takes along with the session. Each field has a plain getter and
 * setter with no validation. A fresh instance therefore has every object field null, both booleans
 * false and startIndex and count zero. Many fields mirror parameters of getReviews, but here role
 * and status are whole objects rather than TeamsNumberIdentifier ids. Type, priority, keyword,
 * start user and due dates have no counterpart there.
 */
package com.eldanex.creativereview;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Which creative reviews a search returns, in what order and which page.
 */
public class ReviewRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Matches the userId argument that getReviews takes first.
	 */
	private UserIdentifier reviewUserId;
	private CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFilter;
	private CreativeReviewConstants.ADMIN_FILTER adminFilter;
	/**
	 * A ReviewerRole object whose id is a TeamsNumberIdentifier, the type getReviews takes for its
	 * role; getRoleIdAsInteger gives that id as an Integer, or null when it is missing.
	 */
	private ReviewerRole reviewerRole;
	private ReviewStatus status;
	private CreativeReviewConstants.TASK_STATUS_FILTER reviewTaskStatus;
	private ReviewType type;
	private ReviewPriority priority;
	private UserIdentifier reviewStartUserId;
	private String keyword;
	/**
	 * Review due dates can be given both as a start and end pair and as a list of DueDateRange
	 * values. The class keeps them apart and neither relates nor checks them; for example, it
	 * accepts an end before its start.
	 */
	private Date reviewDueDateStart;
	private Date reviewDueDateEnd;
	private List<DueDateRange> reviewDueDates;
	/**
	 * Task due dates repeat the same start, end and range-list shape as the review due dates, in
	 * their own fields.
	 */
	private Date taskDueDateStart;
	private Date taskDueDateEnd;
	private List<DueDateRange> taskDueDates;
	/**
	 * Two separate sort criteria, as getReviews takes sortCriteriaForReview and
	 * sortCriteriaForTask; either may stay null.
	 */
	private CreativeReviewSortCriteria reviewSortCriteria;
	private CreativeReviewSortCriteria taskSortCriteria;
	/**
	 * Both flags default to false and line up with showCompletedReviews and showCompletedTasks of
	 * getReviews.
	 */
	private boolean retrieveCompletedReviews;
	private boolean retrieveCompletedTasks;
	/**
	 * The paging fields are primitive ints, so an untouched criteria carries startIndex 0 and
	 * count 0, and 0 cannot be told apart from unset. getReviews takes Integer for the same two
	 * values and can receive null.
	 */
	private int startIndex;
	private int count;

	public UserIdentifier getReviewUserId()
	{
		return reviewUserId;
	}

	public void setReviewUserId(UserIdentifier reviewUserId)
	{
		this.reviewUserId = reviewUserId;
	}

	public CreativeReviewConstants.REVIEWER_RETRIEVAL getReviewerFilter()
	{
		return reviewerFilter;
	}

	public void setReviewerFilter(CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFilter)
	{
		this.reviewerFilter = reviewerFilter;
	}

	public CreativeReviewConstants.ADMIN_FILTER getAdminFilter()
	{
		return adminFilter;
	}

	public void setAdminFilter(CreativeReviewConstants.ADMIN_FILTER adminFilter)
	{
		this.adminFilter = adminFilter;
	}

	public ReviewerRole getReviewerRole()
	{
		return reviewerRole;
	}

	public void setReviewerRole(ReviewerRole reviewerRole)
	{
		this.reviewerRole = reviewerRole;
	}

	public ReviewStatus getStatus()
	{
		return status;
	}

	public void setStatus(ReviewStatus status)
	{
		this.status = status;
	}

	public CreativeReviewConstants.TASK_STATUS_FILTER getReviewTaskStatus()
	{
		return reviewTaskStatus;
	}

	public void setReviewTaskStatus(CreativeReviewConstants.TASK_STATUS_FILTER reviewTaskStatus)
	{
		this.reviewTaskStatus = reviewTaskStatus;
	}

	public ReviewType getType()
	{
		return type;
	}

	public void setType(ReviewType type)
	{
		this.type = type;
	}

	public ReviewPriority getPriority()
	{
		return priority;
	}

	public void setPriority(ReviewPriority priority)
	{
		this.priority = priority;
	}

	public UserIdentifier getReviewStartUserId()
	{
		return reviewStartUserId;
	}

	public void setReviewStartUserId(UserIdentifier reviewStartUserId)
	{
		this.reviewStartUserId = reviewStartUserId;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(String keyword)
	{
		this.keyword = keyword;
	}

	public Date getReviewDueDateStart()
	{
		return reviewDueDateStart;
	}

	public void setReviewDueDateStart(Date reviewDueDateStart)
	{
		this.reviewDueDateStart = reviewDueDateStart;
	}

	public Date getReviewDueDateEnd()
	{
		return reviewDueDateEnd;
	}

	public void setReviewDueDateEnd(Date reviewDueDateEnd)
	{
		this.reviewDueDateEnd = reviewDueDateEnd;
	}

	public List<DueDateRange> getReviewDueDates()
	{
		return reviewDueDates;
	}

	public void setReviewDueDates(List<DueDateRange> reviewDueDates)
	{
		this.reviewDueDates = reviewDueDates;
	}

	public Date getTaskDueDateStart()
	{
		return taskDueDateStart;
	}

	public void setTaskDueDateStart(Date taskDueDateStart)
	{
		this.taskDueDateStart = taskDueDateStart;
	}

	public Date getTaskDueDateEnd()
	{
		return taskDueDateEnd;
	}

	public void setTaskDueDateEnd(Date taskDueDateEnd)
	{
		this.taskDueDateEnd = taskDueDateEnd;
	}

	public List<DueDateRange> getTaskDueDates()
	{
		return taskDueDates;
	}

	public void setTaskDueDates(List<DueDateRange> taskDueDates)
	{
		this.taskDueDates = taskDueDates;
	}

	public CreativeReviewSortCriteria getReviewSortCriteria()
	{
		return reviewSortCriteria;
	}

	public void setReviewSortCriteria(CreativeReviewSortCriteria reviewSortCriteria)
	{
		this.reviewSortCriteria = reviewSortCriteria;
	}

	public CreativeReviewSortCriteria getTaskSortCriteria()
	{
		return taskSortCriteria;
	}

	public void setTaskSortCriteria(CreativeReviewSortCriteria taskSortCriteria)
	{
		this.taskSortCriteria = taskSortCriteria;
	}

	public boolean isRetrieveCompletedReviews()
	{
		return retrieveCompletedReviews;
	}

	public void setRetrieveCompletedReviews(boolean retrieveCompletedReviews)
	{
		this.retrieveCompletedReviews = retrieveCompletedReviews;
	}

	public boolean isRetrieveCompletedTasks()
	{
		return retrieveCompletedTasks;
	}

	public void setRetrieveCompletedTasks(boolean retrieveCompletedTasks)
	{
		this.retrieveCompletedTasks = retrieveCompletedTasks;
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

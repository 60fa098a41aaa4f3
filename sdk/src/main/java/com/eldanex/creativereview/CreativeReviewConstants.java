package com.eldanex.creativereview;

/**
 * Constants of creative reviews: the enums that callers pass.
 */
public class CreativeReviewConstants
{

	/** Which reviewers a review is read with. */
	public enum REVIEWER_RETRIEVAL
	{
		NONE, CURRENT
	}

	/** Which reviews a search returns by the searching user's administrator flag. */
	public enum ADMIN_FILTER
	{
		ALL, ADMIN_ONLY, NON_ADMIN_ONLY
	}

	/** Which reviews a search returns by the searching user's own review status. */
	public enum TASK_STATUS_FILTER
	{
		NONE, NOT_STARTED, IN_PROGRESS, NOT_STARTED_IN_PROGRESS, COMPLETED, DECLINED
	}

	/** The kind of message sent to a review's reviewers. */
	public enum MessageType
	{
		NOTIFICATION, REMINDER
	}

	private CreativeReviewConstants()
	{
	}
}

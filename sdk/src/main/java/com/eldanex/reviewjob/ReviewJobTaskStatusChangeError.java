/*
 * Pairs the id of the item that failed with a FAILURE_REASON shared with
 * ReviewJobStateChangeResult.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Why the status of one task (or one assignee's part) could not be changed.
 */
public class ReviewJobTaskStatusChangeError implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	/**
	 * The reason enum is nested in ReviewJobStateChangeResult, so reasons added there are
	 * available here too.
	 */
	private ReviewJobStateChangeResult.FAILURE_REASON reason;

	/**
	 * The no-argument constructor leaves both id and reason null; the two-argument form sets both
	 * at once.
	 */
	public ReviewJobTaskStatusChangeError()
	{
	}

	public ReviewJobTaskStatusChangeError(TeamsIdentifier id, ReviewJobStateChangeResult.FAILURE_REASON reason)
	{
		this.id = id;
		this.reason = reason;
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public ReviewJobStateChangeResult.FAILURE_REASON getReason()
	{
		return reason;
	}

	public void setReason(ReviewJobStateChangeResult.FAILURE_REASON reason)
	{
		this.reason = reason;
	}
}

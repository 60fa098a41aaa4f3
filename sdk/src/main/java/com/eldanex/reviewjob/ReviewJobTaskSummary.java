/*
 * Holds six task counts set by the service, with no totals computed here.
 */
package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * Counts of a job's or participant's tasks by status; overdue tasks that are not started or in progress count as overdue.
 */
public class ReviewJobTaskSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * All counts are plain ints starting at zero, so a summary that was never filled in reads as
	 * having no tasks.
	 */
	private int draftCount;
	/**
	 * Overdue tasks are moved out of the two NotOverdue counts: with three not-started tasks of
	 * which one is past due, notStartedNotOverdueCount is 2 and that task adds 1 to overdueCount.
	 */
	private int notStartedNotOverdueCount;
	private int inProgressNotOverdueCount;
	private int overdueCount;
	private int completedCount;
	private int declinedCount;

	public int getDraftCount()
	{
		return draftCount;
	}

	public void setDraftCount(int draftCount)
	{
		this.draftCount = draftCount;
	}

	public int getNotStartedNotOverdueCount()
	{
		return notStartedNotOverdueCount;
	}

	public void setNotStartedNotOverdueCount(int notStartedNotOverdueCount)
	{
		this.notStartedNotOverdueCount = notStartedNotOverdueCount;
	}

	public int getInProgressNotOverdueCount()
	{
		return inProgressNotOverdueCount;
	}

	public void setInProgressNotOverdueCount(int inProgressNotOverdueCount)
	{
		this.inProgressNotOverdueCount = inProgressNotOverdueCount;
	}

	public int getOverdueCount()
	{
		return overdueCount;
	}

	public void setOverdueCount(int overdueCount)
	{
		this.overdueCount = overdueCount;
	}

	public int getCompletedCount()
	{
		return completedCount;
	}

	public void setCompletedCount(int completedCount)
	{
		this.completedCount = completedCount;
	}

	public int getDeclinedCount()
	{
		return declinedCount;
	}

	public void setDeclinedCount(int declinedCount)
	{
		this.declinedCount = declinedCount;
	}
}

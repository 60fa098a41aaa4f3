/*
 * Feeds hand-built tasks, each with just a status id and a due date, through
 * ReviewJobUtils.addTaskToSummary against a fixed current time and reads the summary's counters.
 * It also checks isTaskType against task type objects. Passing a fixed NOW keeps the overdue
 * decision independent of the clock the test runs on.
 */
package com.eldanex.server.reviewjob.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskSummary;
import com.eldanex.reviewjob.ReviewJobTaskType;

/**
 * The task summary of review jobs and participants: one counter per task, chosen by status and
 * due date.
 */
public class ReviewJobUtilsTest
{
	/**
	 * Used only as the reference instant; every due date in the tests is placed relative to it.
	 */
	private static final Date NOW = new Date(1000000000000L);

	/**
	 * Only the status id and due date are set, so addTaskToSummary has to decide from these two
	 * alone; a null due date stands for a task without one.
	 */
	private static ReviewJobTask task(int statusId, Date dueDate)
	{
		ReviewJobTask task = new ReviewJobTask();
		ReviewJobTaskStatus status = new ReviewJobTaskStatus();
		status.setId(Integer.valueOf(statusId));
		task.setTaskStatus(status);
		task.setDueDate(dueDate);
		return task;
	}

	@Test
	public void overdueOpenTasksCountAsOverdueInsteadOfTheirStatus()
	{
		ReviewJobTaskSummary summary = new ReviewJobTaskSummary();
		// 86400000 ms is one day (24 × 3600 × 1000), so every task in this test is past due.
		Date yesterday = new Date(NOW.getTime() - 86400000L);
		ReviewJobUtils.addTaskToSummary(task(1001, yesterday), summary, NOW);
		ReviewJobUtils.addTaskToSummary(task(1002, yesterday), summary, NOW);
		ReviewJobUtils.addTaskToSummary(task(1003, yesterday), summary, NOW);
		// Of the three past-due tasks, two are counted as overdue and none under its not-overdue
		// status, while the third still lands in the completed counter.
		assertEquals(2, summary.getOverdueCount());
		assertEquals(0, summary.getNotStartedNotOverdueCount());
		assertEquals(0, summary.getInProgressNotOverdueCount());
		assertEquals("completed tasks are never overdue", 1, summary.getCompletedCount());
	}

	@Test
	public void tasksWithinTheirDueDateCountByStatus()
	{
		ReviewJobTaskSummary summary = new ReviewJobTaskSummary();
		// A null due date cannot be past due, and a due date equal to NOW is not after NOW, so
		// each task here is counted by its status alone.
		ReviewJobUtils.addTaskToSummary(task(1000, null), summary, NOW);
		ReviewJobUtils.addTaskToSummary(task(1001, NOW), summary, NOW);
		ReviewJobUtils.addTaskToSummary(task(1002, null), summary, NOW);
		ReviewJobUtils.addTaskToSummary(task(1004, null), summary, NOW);
		// The checked counters below add up to four of the five tasks; status 4711 is not checked
		// against any counter.
		ReviewJobUtils.addTaskToSummary(task(4711, null), summary, NOW);
		assertEquals(1, summary.getDraftCount());
		assertEquals("a task due exactly now is not overdue", 1, summary.getNotStartedNotOverdueCount());
		assertEquals(1, summary.getInProgressNotOverdueCount());
		assertEquals(1, summary.getDeclinedCount());
		assertEquals(0, summary.getOverdueCount());
	}

	@Test
	public void taskTypeIsComparedById()
	{
		ReviewJobTaskType type = new ReviewJobTaskType();
		// The type carries only the numeric value of JOB_ACCESS_TASK, so a match depends on
		// comparing that value, not the object.
		type.setId(Integer.valueOf(ReviewJobConstants.TASK_TYPE.JOB_ACCESS_TASK.getValue()));
		assertTrue(ReviewJobUtils.isTaskType(ReviewJobConstants.TASK_TYPE.JOB_ACCESS_TASK, type));
		assertFalse(ReviewJobUtils.isTaskType(ReviewJobConstants.TASK_TYPE.REVIEW_ASSET_TASK, type));
		// A null type yields false rather than an exception.
		assertFalse(ReviewJobUtils.isTaskType(ReviewJobConstants.TASK_TYPE.REVIEW_ASSET_TASK, null));
	}
}

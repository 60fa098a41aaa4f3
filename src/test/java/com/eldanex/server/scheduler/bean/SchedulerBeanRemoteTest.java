/*
 * One ordered test against the deployed scheduler. Two DELIVERY schedules are stored to start an
 * hour ahead, an invalid daily string is refused, and the listing is filtered by a per-run name
 * prefix before and after a double delete. Finally a run-once schedule starting one second ahead
 * is stored, the scheduler is started, and the server log is awaited for the licence refusal. The
 * log mark is taken before that schedule is created, so only lines written afterwards can match.
 */
package com.eldanex.server.scheduler.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;
import com.weldero.mediamanager.scheduler.ScheduleRecurrence;
import com.weldero.mediamanager.scheduler.SchedulerJob;
import com.weldero.mediamanager.scheduler.SchedulerJob.SchedulerJobType;
import com.weldero.mediamanager.scheduler.interfaces.SchedulerService;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Schedules kept in Quartz's JDBC job store (otmm_qrtz_ tables). Starting the scheduler (initializeScheduler) is the
 * part of a caller outside this program, which the test plays: a run-once schedule then fires, ScheduledJobExecutor
 * sends its data to the scheduled-jobs queue, and ProcessScheduledJobBean opens the schedule user's session, which the
 * licence check refuses.
 */
public class SchedulerBeanRemoteTest
{
	/**
	 * Every schedule built here is a DELIVERY job with the same action class. startIn is added to
	 * the current time in milliseconds to give the start time.
	 */
	private static SchedulerJob job(String name, ScheduleRecurrence.RecurrenceType type, String schedule, long startIn)
	{
		SchedulerJob job = new SchedulerJob();
		job.setName(name);
		job.setType(SchedulerJobType.DELIVERY);
		job.setScheduleActionClass("com.weldero.mediamanager.server.scheduler.action.JobsCleanupSchedulerAction");
		ScheduleRecurrence recurrence = new ScheduleRecurrence();
		recurrence.setRecurrenceType(type);
		recurrence.setScheduleString(schedule);
		recurrence.setStartTime(new Date(System.currentTimeMillis() + startIn));
		job.setJobRecurrence(recurrence);
		return job;
	}

	/**
	 * Keeps only names with this run's prefix, so schedules from other runs do not count. Sorting
	 * by name gives List.of comparisons a fixed order.
	 */
	private static List<String> names(SchedulerService scheduler, String prefix, SecuritySession session) throws Exception
	{
		return scheduler.retrieveSchedules(SchedulerJobType.DELIVERY, session).stream().map(SchedulerJob::getName)
			.filter(n -> n.startsWith(prefix)).sorted().collect(Collectors.toList());
	}

	@Test
	public void schedulesAreStoredListedDeletedAndFired() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		SchedulerService scheduler = DeployedServer.bean("SchedulerBean", SchedulerService.class);
		String prefix = "sch" + Long.toString(System.nanoTime(), 36);

		// 3600000 ms is one hour, so neither schedule fires while the test runs.
		scheduler.createSchedule(job(prefix + "a", ScheduleRecurrence.RecurrenceType.DAILY, "WEEKDAYS", 3600000), session);
		scheduler.createSchedule(job(prefix + "b", ScheduleRecurrence.RecurrenceType.CRON, "0 0 3 * * ?", 3600000), session);
		try
		{
			// "SOMETIMES" is neither EVERYDAY nor WEEKDAYS, so building the trigger fails. The
			// listing that follows shows nothing was stored under the "c" name.
			scheduler.createSchedule(job(prefix + "c", ScheduleRecurrence.RecurrenceType.DAILY, "SOMETIMES", 3600000), session);
			fail("a DAILY schedule took a string other than EVERYDAY or WEEKDAYS");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.scheduler.cannot-create-scheduler-job-trigger", e.getMessageId());
		}
		assertEquals(List.of(prefix + "a", prefix + "b"), names(scheduler, prefix, session));
		SchedulerJob stored = scheduler.retrieveSchedules(SchedulerJobType.DELIVERY, session).stream()
			.filter(j -> j.getName().equals(prefix + "b")).findFirst().get();
		assertEquals("0 0 3 * * ?", stored.getJobRecurrence().getScheduleString());
		assertEquals(ScheduleRecurrence.RecurrenceType.CRON, stored.getJobRecurrence().getRecurrenceType());

		// The first delete reports true; the second finds nothing under the name and reports
		// false.
		assertTrue(scheduler.deleteSchedule(prefix + "a", SchedulerJobType.DELIVERY, session));
		assertFalse(scheduler.deleteSchedule(prefix + "a", SchedulerJobType.DELIVERY, session));
		assertEquals(List.of(prefix + "b"), names(scheduler, prefix, session));
		// Cleanup only; the result is not checked.
		scheduler.deleteSchedule(prefix + "b", SchedulerJobType.DELIVERY, session);

		long mark = ServerLog.mark();
		// A RUN_ONCE schedule takes no schedule string, and it starts 1000 ms from now.
		scheduler.createSchedule(job(prefix + "once", ScheduleRecurrence.RecurrenceType.RUN_ONCE, null, 1000), session);
		scheduler.initializeScheduler();
		// The pattern spans two log lines: the refusal line, then a line containing
		// license.not.found. The wait lasts up to 30000 ms.
		assertNotNull("ProcessScheduledJobBean did not run the fired schedule to the licence refusal",
			ServerLog.await(mark, 30000, "ProcessScheduledJobBean - Unable to execute the scheduled job:\\s*\\n.*license\\.not\\.found"));
	}
}

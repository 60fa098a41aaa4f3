/*
 * Unit tests that run without a server, using SchedulerJob objects with fixed dates in 2030. They
 * check the first firing of triggers from createQuartzTrigger, its refusals, a round trip of a job
 * through a JobDataMap into a Quartz JobDetail and back, and the conversion of a base job into a
 * storage move job. Expected and actual dates are both built with GregorianCalendar in the default
 * time zone, so they agree on any machine.
 */
package com.eldanex.server.scheduler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.mediamanager.scheduler.ContentMoveSchedulerJob;
import com.weldero.mediamanager.scheduler.ScheduleRecurrence;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

/**
 * The schedule computations of the scheduler: the Quartz trigger built from a recurrence, and the
 * schedule read back from the Quartz job.
 */
public class SchedulerJobUtilTest {

	/** A Quartz job class to build job details with. */
	public static class NoOpJob implements Job {
		/**
		 * Does nothing; JobBuilder needs a Job class to build a detail, but no job is ever run.
		 */
		public void execute(JobExecutionContext context) {
		}
	}

	/**
	 * Months are zero-based Calendar constants, and the date is taken in the default time zone.
	 */
	private static Date at(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month, day, hour, minute, second).getTime();
	}

	/**
	 * Every job built here is named "nightly" with the STORAGE type; the schedule string may be
	 * null.
	 */
	private static SchedulerJob job(ScheduleRecurrence.RecurrenceType type, String scheduleString, Date start) {
		ScheduleRecurrence recurrence = new ScheduleRecurrence();
		recurrence.setRecurrenceType(type);
		recurrence.setScheduleString(scheduleString);
		recurrence.setStartTime(start);
		SchedulerJob job = new SchedulerJob();
		job.setName("nightly");
		job.setType(SchedulerJob.SchedulerJobType.STORAGE);
		job.setJobRecurrence(recurrence);
		return job;
	}

	/** The first firing at or after the start time. */
	private static Date firstFiring(SchedulerJob job) throws BaseTeamsException {
		Trigger trigger = SchedulerJobUtil.createQuartzTrigger(job);
		// Asking for the first fire time after one second before the start lets a firing exactly
		// at the start count. A start of 09:00:00 gives a search from 08:59:59, which returns
		// 09:00:00 if that time is due.
		return trigger.getFireTimeAfter(new Date(job.getJobRecurrence().getStartTime().getTime() - 1000));
	}

	@Test
	public void dailyOnWeekdaysStartingOnASaturdayFirstFiresOnMondayAtTheStartTime() throws Exception {
		// June 1, 2030 is a Saturday, so the weekday schedule, given here in lower case, skips the
		// weekend to Monday, June 3, and keeps the time 10:15:30.
		Date saturday = at(2030, Calendar.JUNE, 1, 10, 15, 30);
		assertEquals(at(2030, Calendar.JUNE, 3, 10, 15, 30), firstFiring(job(ScheduleRecurrence.RecurrenceType.DAILY, "weekdays", saturday)));
	}

	@Test
	public void dailyWithAnotherScheduleStringIsRefused() {
		try {
			SchedulerJobUtil.createQuartzTrigger(job(ScheduleRecurrence.RecurrenceType.DAILY, "MONDAYS", new Date()));
			fail("only EVERYDAY and WEEKDAYS are daily schedules");
		} catch (BaseTeamsException e) {
			assertEquals("message.error.scheduler.cannot-create-scheduler-job-trigger", e.getMessageId());
		}
	}

	@Test
	public void monthlyNamesADayOfTheMonthOrWithHashAnNthWeekday() throws Exception {
		Date start = at(2030, Calendar.JUNE, 1, 9, 0, 0);
		// "15" names the day of the month. With a start on June 1 at 09:00, the first firing is
		// June 15 at 09:00.
		assertEquals(at(2030, Calendar.JUNE, 15, 9, 0, 0), firstFiring(job(ScheduleRecurrence.RecurrenceType.MONTHLY, "15", start)));
		// 2#1: the first Monday (Quartz day 2) of the month
		assertEquals(at(2030, Calendar.JUNE, 3, 9, 0, 0), firstFiring(job(ScheduleRecurrence.RecurrenceType.MONTHLY, "2#1", start)));
	}

	@Test
	public void unparseableCronScheduleIsRefusedWithTheParseError() {
		try {
			// The parse failure is wrapped in a BaseTeamsException whose cause is the
			// ParseException.
			SchedulerJobUtil.createQuartzTrigger(job(ScheduleRecurrence.RecurrenceType.CRON, "every night", new Date()));
			fail("a cron schedule must parse");
		} catch (BaseTeamsException e) {
			assertTrue(e.getCause() instanceof ParseException);
		}
	}

	@Test
	public void scheduleSurvivesTheQuartzJobData() throws Exception {
		// Each field the read-back checks is set to a value other than its default: disabled, an
		// action class, WEEKLY with "MON,FRI", and a start time.
		SchedulerJob job = job(ScheduleRecurrence.RecurrenceType.WEEKLY, "MON,FRI", at(2030, Calendar.JUNE, 1, 9, 0, 0));
		job.setDisabled(true);
		job.setScheduleActionClass("com.example.MoveAction");
		JobDataMap data = new JobDataMap();
		SchedulerJobUtil.setOtmmJobDataForQuartzJob(data, job, null);
		// The detail's key is the job's name in a group named after its type, here "nightly" in
		// "STORAGE".
		JobDetail detail = JobBuilder.newJob(NoOpJob.class).withIdentity(job.getName(), job.getType().name()).usingJobData(data).build();

		SchedulerJob read = SchedulerJobUtil.buildSchedulerJobFromQuartzJob(detail);
		assertEquals("nightly", read.getName());
		assertEquals(SchedulerJob.SchedulerJobType.STORAGE, read.getType());
		assertTrue(read.isDisabled());
		assertEquals(ScheduleRecurrence.RecurrenceType.WEEKLY, read.getJobRecurrence().getRecurrenceType());
		assertEquals("MON,FRI", read.getJobRecurrence().getScheduleString());
		// The start time must survive exactly, to the millisecond.
		assertEquals(job.getJobRecurrence().getStartTime(), read.getJobRecurrence().getStartTime());
		assertEquals("com.example.MoveAction", read.getScheduleActionClass());
	}

	@Test
	public void storageScheduleTakesItsSearchAndDestinationFromTheJobDataLeavingBlanksUnset() {
		SchedulerJob job = job(ScheduleRecurrence.RecurrenceType.RUN_ONCE, null, new Date());
		job.setDisabled(true);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("saved_search_id", "search-1");
		// The destination is a single space. It comes back as null rather than " ", while the
		// non-blank search id is kept.
		data.put("dest_content_manager", " ");
		job.setJobData(data);

		ContentMoveSchedulerJob moveJob = SchedulerJobUtil.buildStorageScheduleJobFromBaseJob(job);
		// The saved search id string becomes an identifier with the same string.
		assertEquals("search-1", moveJob.getSavedSearchId().asString());
		assertNull(moveJob.getDestinationContentManager());
		assertTrue("the base job's state carries over", moveJob.isDisabled());
	}
}

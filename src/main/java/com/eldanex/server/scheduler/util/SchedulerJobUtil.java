package com.eldanex.server.scheduler.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.weldero.mediamanager.scheduler.ContentMoveSchedulerJob;
import com.weldero.mediamanager.scheduler.ScheduleRecurrence;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Utility class for scheduler jobs
 *
 */
public class SchedulerJobUtil {
	
	// Default delimiter used while forming CRON expression
	
	private static final char CRON_DELIMITER = '\t';
		
	// Default star (*) character that is used in most of the places in CRON expression
	
	private static final String STAR_CHAR = "*";
		
	// Default specific character (?) used in most of the places in CRON expression
	
	private static final String SPECIFIC_CHAR = "?";
	
	// Default design separators used for daily recurrence
	
	private static final String EVERYDAY = "EVERYDAY";
	/**
	 * Only these two values are accepted for DAILY recurrence, compared without regard to case.
	 */
	private static final String WEEKDAYS = "WEEKDAYS";
	
	// Quartz CRON design separators corresponding to OTMM separators for daily schedules
	
	private static final String QUARTZ_EVERYDAY = "1-7";
	/**
	 * Quartz numbers days from 1 for Sunday, so 2-6 is Monday to Friday.
	 */
	private static final String QUARTZ_WEEKDAYS = "2-6";
	
	/**
	 * Utility method to create the scheduler job bean out of the Quartz Job
	 * @param jobDetail Quartz job to be converted
	 * @return Scheduler job bean
	 */
	
	public static SchedulerJob buildSchedulerJobFromQuartzJob(JobDetail jobDetail){
		
		SchedulerJob job = null;
		
		if(jobDetail != null){
					
			job = new SchedulerJob();
			job.setName(jobDetail.getKey().getName());
			// The group must equal a SchedulerJobType name exactly, or valueOf throws
			// IllegalArgumentException.
			job.setType(SchedulerJob.SchedulerJobType.valueOf(jobDetail.getKey().getGroup()));
			job.setDisabled(jobDetail.getJobDataMap()
									.getBoolean("job_is_disabled"));
			
			// Create recurrence from Job data map
			
			ScheduleRecurrence recurrence = new ScheduleRecurrence();
			recurrence.setStartTime((Date) jobDetail.getJobDataMap().get("job_start_time"));
			recurrence.setEndTime((Date) jobDetail.getJobDataMap().get("job_end_time"));
			// A missing recurrence type makes valueOf fail with a NullPointerException.
			recurrence.setRecurrenceType(
					ScheduleRecurrence.RecurrenceType.valueOf(jobDetail.getJobDataMap()
							.getString("job_recurrence_type")));
			recurrence.setScheduleString(jobDetail.getJobDataMap()
					.getString("job_recurrence_string"));
			
			job.setJobRecurrence(recurrence);
			
			if(jobDetail.getJobDataMap() != null && !jobDetail.getJobDataMap().isEmpty()){
			
				// The data map is copied into a plain HashMap, so edits to the job's data do not
				// change the Quartz map.
				Map<String,Object> jobData = new HashMap<String,Object>(jobDetail.getJobDataMap());
				job.setJobData(jobData);
				job.setScheduleActionClass((String) jobData.get("job_action_class"));
			}
			
		}
		
		return job;
	}

	/**
	 * Utility method to set OTMM specific data for Quartz job
	 * @param jobData Job data map to set OTMM specific data
	 * @param job Job bean for which data to be set to data map is retrieved
	 * @param session Current session for which this action is requested
	 */
	
	public static void setOtmmJobDataForQuartzJob(JobDataMap jobData, SchedulerJob job, SecuritySession session){
		
		jobData.put("job_recurrence_type", 
				job.getJobRecurrence().getRecurrenceType().name());
		jobData.put("job_recurrence_string", 
				job.getJobRecurrence().getScheduleString());
		jobData.put("job_start_time", job.getJobRecurrence().getStartTime());
		jobData.put("job_end_time", job.getJobRecurrence().getEndTime());
		// Stored as a Boolean so it can be read back with getBoolean when the job is rebuilt.
		jobData.put("job_is_disabled", job.isDisabled());
		jobData.put("job_action_class", job.getScheduleActionClass());
		
	}
	
	/**
	 * Utility method to create trigger with given job and its recurrence parameters specified
	 * @param job Job data for which trigger needs to be created
	 * @return Trigger object that can be used for Quartz purpose
	 */

	public static Trigger createQuartzTrigger(SchedulerJob job) throws BaseTeamsException{
		
		// Create the CRON expression first
		
		ScheduleRecurrence jobSchedule = job.getJobRecurrence();
		Trigger trigger = null;
		ScheduleBuilder scheduleBuilder = null;
		CronExpression cronExpression = null;
		
		// Get the start time from schedule
				
     	Date startDate = jobSchedule.getStartTime();
				
     	// Calculate cron expression parameters from start date
				
     	Calendar startTimeCalendar = Calendar.getInstance();
     	// Time fields come from the default time zone; a start of 14:30:05 yields seconds 5,
     	// minutes 30, hours 14.
     	startTimeCalendar.setTime(startDate);

     	int seconds = startTimeCalendar.get(Calendar.SECOND);
     	int minutes = startTimeCalendar.get(Calendar.MINUTE);
     	int hours = startTimeCalendar.get(Calendar.HOUR_OF_DAY);
     	
     	// String builder to create expressions based on design
     	
     	StringBuilder cronExp = new StringBuilder();
     	
     	try{
     	
     		// Build the expression based on design
     		
	     	if(jobSchedule.getRecurrenceType().equals(
	     			ScheduleRecurrence.RecurrenceType.CRON)){
	     		
	     		// Create the CRON expression directly from string
	     		
	     		cronExpression = new CronExpression(jobSchedule.getScheduleString());
	        	// Missed firings are skipped and the job waits for the next scheduled time.
	        	scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing();
	     		
	     	}
	     	else if(jobSchedule.getRecurrenceType().equals(
	     			ScheduleRecurrence.RecurrenceType.DAILY)){
	     		
	     		// For daily the cron expression needs to be created based on design
	     		
	     		String scheduleString = jobSchedule.getScheduleString();
	     		String dayOfWeek = null;
	     		
	     		// In Quartz for daily everyday the value is 1-7
	     		
	     		if(scheduleString.equalsIgnoreCase(EVERYDAY)){
	     			
	     			dayOfWeek = QUARTZ_EVERYDAY;
	     		}
	     		else if(scheduleString.equalsIgnoreCase(WEEKDAYS)){
	     			
	     			dayOfWeek = QUARTZ_WEEKDAYS;
	     		}
	     		else{
	     			
	     			throw new BaseTeamsException("message.error.scheduler.cannot-create-scheduler-job-trigger", "Invalid schedule data specified for DAILY recurrence");
	     		}
	     		
	     		// For a 14:30:05 start on weekdays this builds "5 30 14 ? * 2-6", fields separated
	     		// by tabs, which CronExpression accepts as whitespace.
	     		cronExp.append(seconds).append(CRON_DELIMITER)
							.append(minutes).append(CRON_DELIMITER)
							.append(hours).append(CRON_DELIMITER)
							.append(SPECIFIC_CHAR).append(CRON_DELIMITER)
							.append(STAR_CHAR).append(CRON_DELIMITER).append(dayOfWeek);
	     		
	     		// Create the CRON expression from string
	     		
				cronExpression = new CronExpression(cronExp.toString());
	        	scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing();
	     		
	     	}
	     	else if(jobSchedule.getRecurrenceType().equals(
	     			ScheduleRecurrence.RecurrenceType.WEEKLY)){
	     		
	     		// The schedule string is placed verbatim in the day-of-week field, so it must be
	     		// valid Quartz day-of-week syntax.
	     		cronExp.append(seconds).append(CRON_DELIMITER)
				.append(minutes).append(CRON_DELIMITER)
				.append(hours).append(CRON_DELIMITER)
				.append(SPECIFIC_CHAR).append(CRON_DELIMITER)
				.append(STAR_CHAR).append(CRON_DELIMITER).append(jobSchedule.getScheduleString());
	     		
	     		cronExpression = new CronExpression(cronExp.toString());
	        	scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing();
	     		
	     	}
	     	else if(jobSchedule.getRecurrenceType().equals(
	     			ScheduleRecurrence.RecurrenceType.MONTHLY)){
	     		
	     		String dayOfMonth = null;
	     		String dayOfWeek = null;
	     		
	     		// A '#' in the schedule string denotes an nth weekday of the month
	     		
	     		if(jobSchedule.getScheduleString().contains("#")){
	     			
	     			// Quartz allows a value in only one of day of month and day of week, so the
	     			// other holds "?"; a string such as "2#1" goes into day of week.
	     			dayOfMonth = SPECIFIC_CHAR;
	     			dayOfWeek = jobSchedule.getScheduleString();
	     		}
	     		else{
	     			
	     			dayOfMonth = jobSchedule.getScheduleString();
	     			dayOfWeek = SPECIFIC_CHAR;
	     		}
	     		
	     		cronExp.append(seconds).append(CRON_DELIMITER)
				.append(minutes).append(CRON_DELIMITER)
				.append(hours).append(CRON_DELIMITER)
				.append(dayOfMonth).append(CRON_DELIMITER)
				.append(STAR_CHAR).append(CRON_DELIMITER).append(dayOfWeek);
	     		
	     		
	     		// Create the CRON expression from string
					
				cronExpression = new CronExpression(cronExp.toString());
				scheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing();
	     		
	     	}
	     	else if(jobSchedule.getRecurrenceType().equals(
	     			ScheduleRecurrence.RecurrenceType.RUN_ONCE)){
	     		
	     		
	     		// Fires once at the start time, or immediately if that time has already passed
	     		// when scheduled.
	     		scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow();
	     		
	     	}
	     	
	     	// Build the trigger
	     	
	     	trigger = TriggerBuilder.newTrigger().withSchedule(scheduleBuilder).startAt(jobSchedule.getStartTime()).endAt(jobSchedule.getEndTime()).
			withIdentity(job.getName(), job.getType().name())
			.build();
				
     	}
     	catch(ParseException pe){
     		
     		// Invalid CRON text surfaces as a BaseTeamsException carrying the parse error.
     		throw new BaseTeamsException("message.error.scheduler.cannot-create-scheduler-job-trigger", "Unable to parse the scheduler string", pe);
     	}
     	
		return trigger;
	}
	
	/**
	 * Utility method to create storage scheduled job from base schedule job
	 * @param job Base job for which storage job bean needs to be created
	 * @return Storage schedule job
	 */
	
	public static ContentMoveSchedulerJob buildStorageScheduleJobFromBaseJob(SchedulerJob job){
		
		// Create content move job instance
		
		ContentMoveSchedulerJob moveJob = null;
				
		if(job != null){
					
			// Set the base job parameters to content move job
			
			moveJob = new ContentMoveSchedulerJob();
			moveJob.setDisabled(job.isDisabled());
			// The job data map and recurrence are shared with the source job rather than copied.
			moveJob.setJobData(job.getJobData());
			moveJob.setJobRecurrence(job.getJobRecurrence());
			moveJob.setName(job.getName());
			moveJob.setType(job.getType());
			moveJob.setScheduleActionClass(job.getScheduleActionClass());
					
			// Retrieve and set the destination content manager and saved search id
					
			String savedSearchId = (String) job.getJobData()
						.get("saved_search_id");
			// A null job data map makes these lookups throw NullPointerException.
			String destConentManagerId = (String)job.getJobData()
					.get("dest_content_manager");
					
			// Set the saved search and content manager info to job
			
			if(StringUtils.isNotBlank(savedSearchId)){
				
				// Blank identifiers are left unset so the job's fields stay null instead of
				// holding empty IDs.
				moveJob.setSavedSearchId(new TeamsIdentifier(savedSearchId));
			}
					
			if(StringUtils.isNotBlank(destConentManagerId)){
						
				moveJob.setDestinationContentManager(new TeamsIdentifier(destConentManagerId));
			}				
		}
		
		return moveJob;
		
	}
}

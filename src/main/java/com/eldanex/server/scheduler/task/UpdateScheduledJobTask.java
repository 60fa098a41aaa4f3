package com.eldanex.server.scheduler.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.scheduler.util.SchedulerJobUtil;
import com.weldero.mediamanager.scheduler.ContentMoveSchedulerJob;
import com.weldero.mediamanager.scheduler.SchedulerJob;
import com.weldero.mediamanager.server.scheduler.jobs.ScheduledJobExecutor;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * Task to update the existing scheduler job
 *
 */
public class UpdateScheduledJobTask extends TeamsTask<SchedulerJob>{

	// Log variable for class
	
	private static final Log log = LogFactory.getLog(UpdateScheduledJobTask.class);
	
	// Job to be updated
	
	private SchedulerJob job;
	
	/**
	 * Constructor used to set job to be updated
	 * @param job Job to be updated
	 */
	public UpdateScheduledJobTask(SchedulerJob job){
		this.job = job;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		// Validate that all required parameters are populated
		
		assertParameterNotNull("Job", job);
		// The name and type together form the Quartz job key, so the name must be present to find
		// the existing job.
		assertParameterNotNull("Job Name", job.getName());
		assertParameterNotNull("Job Recurrence", job.getJobRecurrence()); 
		// The recurrence type selects how the trigger is built, and the start time seeds the
		// trigger's seconds, minutes and hours.
		assertParameterNotNull("Job Recurrence Type", job.getJobRecurrence().getRecurrenceType());
		assertParameterNotNull("Job Start Time", job.getJobRecurrence().getStartTime());
		
	}

	@Override
	protected TaskResult<SchedulerJob> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		Scheduler scheduler = null;
		
		try {
			
			// Get the scheduler instance from container
			log.debug("Retrieve quartz scheduler for the application");
			scheduler = new RetrieveSchedulerInstanceTask().executeTask(request, session).getResultObject();
			
			// Validate that an existing job can be found with specified name and type
			
			JobDetail existingJob = scheduler.getJobDetail(new JobKey(job.getName(), job.getType().name()));
			
			if(existingJob == null){
				
				throw new BaseTeamsException("message.error.scheduler.cannot-update-scheduler-job", "Specified job can not be updated as it is either invalid or doesn't exist.");
			}
			
			// Unschedule the existing job 
			
			log.debug("Unscheduling the existing job before updating the job..");
			// The trigger key shares the job's name and group, which matches the identity
			// createQuartzTrigger gives new triggers.
			scheduler.unscheduleJob(new TriggerKey(existingJob.getKey().getName(), existingJob.getKey().getGroup()));
			
			// Saving the updated job to quartz scheduler
			
			log.debug("Updating scheduler job with name:" + job.getName());
			
			// Build the job data map from the job's own data
			
			JobDataMap jobData = new JobDataMap();
			
			if(job.getJobData() != null && !job.getJobData().isEmpty()){
				
				// The caller's data is copied first so the fixed keys set below take precedence
				// over any same-named entries.
				jobData.putAll(job.getJobData());
			}
			
			// Set the user who modified the schedule
			
			jobData.put("schedule_updated_by", session.getLoginName());
			
			// Executor class used for the Quartz job
			Class scheduleExecutor = ScheduledJobExecutor.class;
			
			// If it is storage schedule then cast it to storage schedule job
			
			if(job.getType().equals(SchedulerJob.SchedulerJobType.STORAGE) || StringUtils.isBlank(job.getType().name())){
				
				// Storage jobs always run the content move action, whatever action class the
				// caller supplied.
				job.setType(SchedulerJob.SchedulerJobType.STORAGE);
				job.setScheduleActionClass("com.weldero.mediamanager.server.scheduler.action.ContentMoveSchedulerAction");
				
				// Only a ContentMoveSchedulerJob carries the destination and saved search; a plain
				// SchedulerJob of STORAGE type keeps whatever those keys already hold in the
				// merged data.
				if(job instanceof ContentMoveSchedulerJob){
					
					ContentMoveSchedulerJob contentMoveJob = (ContentMoveSchedulerJob) job;
					
					// Validate the parameters specific to this storage schedule job type
					
					assertParameterNotNull("Destination Content Manager", contentMoveJob.getDestinationContentManager());
					assertParameterNotNull("Saved Search Id", contentMoveJob.getSavedSearchId());
					
					// Set OTMM specific data parameters
					
					jobData.put("dest_content_manager", contentMoveJob.getDestinationContentManager().asString());
					jobData.put("saved_search_id", contentMoveJob.getSavedSearchId().asString());
				}
			}
			
			// Set OTMM specific job data to Quartz job data map
			
			SchedulerJobUtil.setOtmmJobDataForQuartzJob(jobData, job, session);
			
			log.debug("Schedule job action set to:" + job.getScheduleActionClass());
						
			// Merge the existing data of job with new data map and set it to job
			
			JobDataMap existingData = existingJob.getJobDataMap();
			// Existing entries are kept and overwritten only where the new map has the same key,
			// so keys the update omits survive.
			existingData.putAll(jobData);
			
			// Create new Quartz job with updated data map
			
			JobDetail quartzJob = 
					JobBuilder.newJob(scheduleExecutor).storeDurably(true)
															 .usingJobData(existingData)
															 .withIdentity(job.getName(), job.getType().name()).build();
			

			// Create Quartz trigger for the schedule
			
			Trigger trigger = SchedulerJobUtil.createQuartzTrigger(job);
			Set<Trigger> triggersForJob = new HashSet<Trigger>();
			triggersForJob.add(trigger);
			
			// Schedule the job with scheduler again
			
			scheduler.scheduleJob(quartzJob, triggersForJob, true);
			
			// If disabled then pause the trigger
			
			if(job.isDisabled()){
				
				// The trigger is created active and paused afterwards, so a disabled job is still
				// stored with its trigger.
				scheduler.pauseTrigger(trigger.getKey());
			}
			
			log.info("Updated scheduled job with name:" + job.getName());
			
		} catch (SchedulerException e) {
			
			throw new BaseTeamsException("message.error.scheduler.cannot-update-scheduler-job", "Scheduler error while updating job", e);
		}
		
		
		TaskResult<SchedulerJob> result = new TaskResult<SchedulerJob>();
		result.setResultObject(job);
		
		return result;
	}

}

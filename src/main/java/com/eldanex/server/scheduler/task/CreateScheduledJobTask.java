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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * The Class CreateScheduledJobTask, Helper class to create jobs using the quartz JobBuilder
 */
public class CreateScheduledJobTask extends TeamsTask<SchedulerJob>{
	
	//get a logger
	private static final Log log = LogFactory.getLog(CreateScheduledJobTask.class);
	
	private SchedulerJob job;
	
	/**
	 * Instantiates a new creates the scheduled job task.
	 *
	 * @param job the job
	 */
	public CreateScheduledJobTask(SchedulerJob job){
		this.job = job;
	}
	
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException{
		
		// The job, its name, recurrence, recurrence type and start time are all required because
		// the Quartz identity and trigger are built from them.
		assertParameterNotNull("Job", this.job);
		assertParameterNotNull("Job Name", this.job.getName());
		assertParameterNotNull("Job Recurrence", this.job.getJobRecurrence());
		assertParameterNotNull("Job Recurrence Type",this.job.getJobRecurrence().getRecurrenceType());
		assertParameterNotNull("Job Start Time", this.job.getJobRecurrence().getStartTime());
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	protected TaskResult<SchedulerJob> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException{
		//a reference to the scheduler used by the application.
		Scheduler scheduler = null;
		
		try{
			
			log.debug("Creating a scheduler job with name:" + this.job.getName());
			
			//retrieve the Scheduler instance being used for the application
			log.trace("Retrieving quartz scheduler for the application");
			scheduler = (new RetrieveSchedulerInstanceTask().executeTask(request, session)).getResultObject();
			
			//now build the quartz job data.
			JobDataMap data = new JobDataMap();
			if(job.getJobData()!=null && !job.getJobData().isEmpty()){
				data.putAll(job.getJobData());
			}
			// The creator's login name is stored with the job data, so the session must carry a
			// login name.
			data.put("schedule_created_by",session.getLoginName());
			
			Class<ScheduledJobExecutor> scheduleExecutor = com.weldero.mediamanager.server.scheduler.jobs.ScheduledJobExecutor.class;
			
			// a job without a type is treated as a storage job
			if(job.getType() == null || job.getType().equals(SchedulerJob.SchedulerJobType.STORAGE) || StringUtils.isBlank(job.getType().name()) ){
				log.debug("Creating a scheduled job of type STORAGE");
				job.setType(SchedulerJob.SchedulerJobType.STORAGE);
				//set the action class
				job.setScheduleActionClass("com.weldero.mediamanager.server.scheduler.action.ContentMoveSchedulerAction");
				
				if (job instanceof ContentMoveSchedulerJob) {

					ContentMoveSchedulerJob contentMoveJob = (ContentMoveSchedulerJob) job;
					
					// Only storage jobs of the content-move kind need a destination and saved
					// search; other storage jobs skip these keys.
					assertParameterNotNull("Destination Content Manager",contentMoveJob.getDestinationContentManager());
					assertParameterNotNull("Saved Search Id",contentMoveJob.getSavedSearchId());
					
					data.put("dest_content_manager",contentMoveJob.getDestinationContentManager().asString());
					data.put("saved_search_id",contentMoveJob.getSavedSearchId().asString());
				}
			}
			//set the OTMM data
			SchedulerJobUtil.setOtmmJobDataForQuartzJob(data, job, session);
			log.debug("Schedule job action set to:" + job.getScheduleActionClass());
			
			// Set after the shared job data is filled, so job_name always holds the job's own
			// name.
			data.put("job_name",job.getName());
			
			//now create the job and the trigger 
			JobDetail quartzJob = JobBuilder.newJob(
						scheduleExecutor).storeDurably(true)
					.usingJobData(data).withIdentity(this.job.getName(), this.job.getType().name()).build();

			log.debug("Creating trigger for the job:" + job.getName());
			Trigger trigger = SchedulerJobUtil.createQuartzTrigger(job);
			
			//now schedule the job 
			scheduler.scheduleJob(quartzJob, trigger);
			
			//if the job is disabled then pause the trigger for the job.
			if(job.isDisabled()){
				log.debug("Disable the trigger for the scheduler job:" + job.getName());
				// The trigger is stored first and then paused, so a disabled job exists but does
				// not fire until resumed.
				scheduler.pauseTrigger(trigger.getKey());
			}
			
			log.info("Created a scheduled job with name:" + job.getName());
			
		}catch(SchedulerException e){
			throw new BaseTeamsException("message.error.scheduler.cannot-create-scheduler-job", "Scheduler error while creating a job",e);
		}
		
		//now set the result object and return it to the caller
		TaskResult<SchedulerJob> result = new TaskResult<SchedulerJob>();
		result.setResultObject(job);
		
		return result;
	}

}

package com.eldanex.server.scheduler.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.scheduler.util.SchedulerJobUtil;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Task to retrieve all the scheduled jobs of given type.
 * If no job type is specified while creation of this task then it returns all the jobs.
 *
 */
public class RetrieveSchedulesByTypeTask extends TeamsTask<List<SchedulerJob>>{

	// Log variable for class
	
	private static final Log log = LogFactory.getLog(RetrieveSchedulesByTypeTask.class);
	
	// Type of job to be retrieved
	
	private SchedulerJob.SchedulerJobType jobType;
	
	/**
	 * Constructor used to set the job type
	 * @param jobType Type of job to retrieve
	 */
	
	public RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType jobType){
		this.jobType = jobType;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		
	}

	@Override
	protected TaskResult<List<SchedulerJob>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	
		Scheduler scheduler = null;
		List<SchedulerJob> jobs = new ArrayList<SchedulerJob>();
		
		try{
			
			// Get the scheduler instance from container
			
			log.trace("Retrieving quartz scheduler instance for the application");
			// The scheduler comes from a nested task that is run directly, so its own validation
			// step is not invoked here.
			scheduler = new RetrieveSchedulerInstanceTask().executeTask(request, session).getResultObject();
			
			// If specific type is requested then list only those jobs
			
			if(jobType != null){
				
				log.info("Retrieving scheduler jobs of type:" + jobType);
				// The job type's enum name is used as the Quartz job group, so only jobs stored
				// under that exact group name are returned.
				getJobsForGroup(jobType.name(), scheduler, jobs);
				
			}
			
			// If no type is specified then list all groups
			
			else{
				
				log.info("Retrieving all the jobs from server");
				
				// Iterate over each group and list all jobs from group
				
				List<String> groupNames = scheduler.getJobGroupNames();
				// Every group is read, including groups that do not match a job type name;
				// building those jobs may then fail at the type conversion.
				for (String groupName : groupNames) {
				
					log.debug("Retrieve scheduler jobs for the type:" + groupName);
					getJobsForGroup(groupName, scheduler, jobs);
				}
			}
			
		}
		catch (SchedulerException e) {
					
			// Scheduler failures are wrapped so callers only see BaseTeamsException; on failure no
			// partial list is returned.
			throw new BaseTeamsException("message.error.scheduler.cannot-retrieve-scheduler-jobs", "Scheduler error while retrieving jobs", e);
		}
		
		// With no matching jobs the result holds an empty list, never null.
		TaskResult<List<SchedulerJob>> result = new TaskResult<List<SchedulerJob>>();
		result.setResultObject(jobs);
		
		return result;
	}
	
	/**
	 * Utility method to retrieve the jobs for given group and set them in list provided as parameter
	 * @param name Name of the group for which jobs need to be retrieved
	 * @param scheduler Quartz scheduler instance for application
	 * @param jobs List of scheduler job where all retrieved jobs need to be set
	 * @throws SchedulerException
	 */
	
	private void getJobsForGroup(String name, Scheduler scheduler, List<SchedulerJob> jobs) throws SchedulerException{
		
		JobDetail job = null;
		
		// Retrieve all jobs belonging to group
		
		GroupMatcher matcher = GroupMatcher.jobGroupEquals(name);
		// Job keys are collected before the details are read, so a job removed in between yields a
		// null detail, which the builder turns into null and it is skipped.
		Set<JobKey> 
		jobKeys = scheduler.getJobKeys(matcher);
	    if (jobKeys != null && !jobKeys.isEmpty())
	    {
	      for (JobKey jobKey : jobKeys)
	      {
	    	  // Retrieve Quartz job
				
				job = scheduler.getJobDetail(jobKey);
				
				// Create scheduler job from Quartz job
				
				SchedulerJob sJob = 
					SchedulerJobUtil.buildSchedulerJobFromQuartzJob(job);
				
				// Add scheduler job to result list
				
				if(sJob != null){
					// Jobs are appended in the set's iteration order, so no ordering across or
					// within groups is promised.
					jobs.add(sJob);
				}
	      }
	    }
		
		
		
	}

}

package com.eldanex.server.scheduler.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.scheduler.util.SchedulerJobUtil;
import com.weldero.mediamanager.scheduler.ContentMoveSchedulerJob;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve all the storage management jobs from scheduler
 *
 */
public class RetrieveStorageSchedules extends TeamsTask<List<ContentMoveSchedulerJob>> {
	
	// Log variable for class
	
	private static final Log log = LogFactory.getLog(RetrieveStorageSchedules.class);
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		
	}

	@Override
	protected TaskResult<List<ContentMoveSchedulerJob>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		List<SchedulerJob> jobs = new ArrayList<SchedulerJob>();
		List<ContentMoveSchedulerJob> storageJobs = null;
		
			try{
			
				log.debug("Retrieve scheduler jobs for storage management");
				
				// Create and execute retrieve schedules task with job type as storage
				
				RetrieveSchedulesByTypeTask task = 
					new RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType.STORAGE);
				
				// Execute retrieve jobs task and retrieve jobs
				
				jobs = task.executeTask(request, session).getResultObject();
				
				// When no storage jobs exist the result object stays null rather than an empty
				// list, so callers must check for null.
				if(jobs != null && !jobs.isEmpty()){
					
					storageJobs = new ArrayList<ContentMoveSchedulerJob>();
					
					// Iterate over each retrieved job and create storage job out of it
					
					for (SchedulerJob job : jobs) {
						
						if(job != null){
							
							// Create a storage management job from base job
							
							storageJobs.add(
									SchedulerJobUtil.buildStorageScheduleJobFromBaseJob(job));
						}
						
						
					}
				}
				
				
			}
			catch(BaseTeamsException bte){
				
				// Rethrown unchanged; the catch has no effect beyond propagation.
				throw bte;
			}
		
		TaskResult<List<ContentMoveSchedulerJob>> result = new TaskResult<List<ContentMoveSchedulerJob>>();
		result.setResultObject(storageJobs);
		
		return result;
	}

}

package com.eldanex.server.scheduler.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * The Class DeleteScheduledJobTask, Task to delete a scheduled job.
 */
public class DeleteScheduledJobTask extends TeamsTask<Boolean> {
	
	//get a logger
	private static final Log log = LogFactory.getLog(DeleteScheduledJobTask.class);
	
	/**
	 * With jobType, this forms the Quartz JobKey; the type name is the job group used when the job
	 * was created.
	 */
	private String jobName;
	
	private SchedulerJob.SchedulerJobType jobType;
	
	/**
	 * Instantiates a new delete scheduled job task.
	 *
	 * @param jobName the job name
	 * @param jobType the job type
	 */
	public DeleteScheduledJobTask(String jobName, SchedulerJob.SchedulerJobType jobType){
		this.jobName = jobName;
		this.jobType = jobType;
	}
	
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	
				//validate required parameter.
				this.assertParameterNotNull("Job Name", this.jobName);
				// Both are required because the key needs a name and a group; the type's name() is
				// the group.
				this.assertParameterNotNull("Job Type", this.jobType);
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		//a reference to the scheduler used for the job
		Scheduler scheduler = null;
		boolean isDeleted = false;
		
		try{
			
			log.debug("Deleting scheduler job with name:" + this.jobName + " of type:" + this.jobType);
			
			//retrieve the scheduler used by the application 
			log.trace("Retrieving quartz scheduler for the application");
			scheduler = (new RetrieveSchedulerInstanceTask().executeTask(request, session)).getResultObject();
			
			//now delete the job
			JobKey key = new JobKey(this.jobName, this.jobType.name());
			// Returns false, with no exception, when no job exists for this key.
			isDeleted = scheduler.deleteJob(key);
			
			// Logged whether or not a job was actually removed.
			log.info("Deleted Scheduler job with name:" + this.jobName);
			
		}catch(SchedulerException e){
			throw new BaseTeamsException("message.error.scheduler.cannot-delete-scheduler-job", "Scheduler error while deleting the job",e);
		}
		
		//return the delete status
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		result.setResultObject(isDeleted);
		
		return result;
	}
	
}

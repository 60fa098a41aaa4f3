package com.eldanex.server.scheduler.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * The Class ManageSchedulerInstanceTask, Task to start or shut down the scheduler instance.
 */
public class ManageSchedulerInstanceTask extends TeamsTask<Boolean> {
	
	//get a logger
	private static final Log log = LogFactory.getLog(ManageSchedulerInstanceTask.class);
	
	/**
	 * false starts the scheduler; true starts it if needed and then shuts it down.
	 */
	private boolean isShutdown = false;
	
	/**
	 * Instantiates a new manage scheduler instance task.
	 */
	public ManageSchedulerInstanceTask(){
		
	}
	
	/**
	 * Instantiates a new manage scheduler instance task.
	 *
	 * @param isShutdown whether the scheduler should be shut down
	 */
	public ManageSchedulerInstanceTask(boolean isShutdown){
		this.isShutdown = isShutdown;
	}
	
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
	 */
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		//instantiate a scheduler reference 
		Scheduler scheduler = null;
		
		try{
			//retrieve scheduler instance used by the application
			scheduler = new RetrieveSchedulerInstanceTask().executeTask(request, session).getResultObject();
			
			//now start the scheduler if it is not already running
			if(!scheduler.isStarted()){
				// Start only when stopped, so repeated initialize calls do nothing once the
				// scheduler is running.
				log.debug("Start the scheduler with instance name:" + scheduler.getSchedulerInstanceId() + "for processing the jobs");
				
				scheduler.start();
			}
			
			//now stop the scheduler if the request is to stop it.
			if(this.isShutdown){
				log.debug("Shutting down the scheduler with instance name:" + scheduler.getSchedulerInstanceId());
				// After shutdown this scheduler instance cannot be restarted; a later start needs
				// a new instance from the factory.
				scheduler.shutdown();
			}
		}catch(SchedulerException e){
			throw new BaseTeamsException("An unknown error occurred in the scheduler", "An unknown error occurred while managing the scheduler instance", e);
		}
		
		TaskResult<Boolean> result = new TaskResult<Boolean>();
		// Always true; failures are only reported through the wrapped exception.
		result.setResultObject(true);
		
		return result;
	}

}

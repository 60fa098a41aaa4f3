package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.subjob.SubJob;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.entity.SubJobEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps each SubJob in an entity and saves them all in one storage call.
 */
public class StoreSubJobsTask extends TeamsTask<Void>  {

	private static final Log log = LogFactory.getLog(StoreSubJobsTask.class);
	
	/** List of sub job objects to create entity instance from for saving against parent job */
	private List<SubJob> subJobs;
	
	/**
	 * Constructor
	 * 
	 * @param subJobs - List of sub job objects to create entity instance from for saving against parent job
	 */
	public StoreSubJobsTask(List<SubJob> subJobs)
	{
		this.subJobs = subJobs;
	}

	/**
	 * Method that validates the request parameters handled by this task and executedTask() method 
	 * 
	 * @param request - TaskRequest object containing request parameters and storage context to work with	 
	 * @param session - SecuritySession object containing the security context (user information)
	 * 
	 * @throws BaseTeamsException - if there is any request data validation failure 
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// Only the list itself must be non-null. An empty list passes.
		super.assertParameterNotNull("subJobs", subJobs);		
	}
	
	/**
	 * Method that performs the functionality of the task
	 * 
	 * @param request - TaskRequest object containing request parameters and storage context to work with	 
	 * @param session - SecuritySession object containing the security context (user information) 
	 * 
	 * @return TaskResult object containing response parameters
	 * 
	 * @throws BaseTeamsException If there is any exception while performing operation of this task
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		//Create entity instances for each sub job for storage into persistence layer
		List<SubJobEntity> subJobEntities = new ArrayList<SubJobEntity>();
		
		// A null list skips storage entirely. An empty list still makes the save call with no
		// entities.
		if (subJobs!= null) {
			for (SubJob subJob : subJobs) {
				SubJobEntity subJobEntity = new SubJobEntity();
				// The SubJob object is placed into the entity as given, with no copy made here.
				subJobEntity.setSubJob(subJob);
				subJobEntities.add(subJobEntity);
			}
			
			//Store them against parent job
			JobStorageManager.getInstance().saveSubJobs(subJobEntities, 
					request.getStorageContext());			
		}
		
		log.trace("<<executeTask()");
		
		// The result carries no value. Success is shown only by the absence of an exception.
		return new TaskResult<Void>();
	}
}

package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.BaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that executes the base step given to its constructor.
 */
public class StepExecutionTask extends TeamsTask<StepStatus> {
	
	/**
	 * The task itself adds no validation. The step, data and context are passed through as given.
	 */
	private static final Log log = LogFactory.getLog(StepExecutionTask.class);
	
	private BaseStep baseStep;
	
	private JobData jobData;
	
	private JobContext jobContext;
	
	/**
	 * constructor
	 * 
	 * @param baseStep - step containing business logic reference
	 * @param jobData - job data containing job input values
	 * @param jobContext - job context containing job context
	 */
	public StepExecutionTask(BaseStep baseStep, JobData jobData, JobContext jobContext)
	{
		this.baseStep = baseStep;
		this.jobData = jobData;
		this.jobContext = jobContext;
	}

	/**
	 * Method that validates the request parameters handled by this task and executedTask() method
	 * 
	 * @param request - TaskRequest object containing request parameters and storage context to work with	 
	 * @param session - SecuritySession object containing the security context (user information)
	 *  
	 * @throws BaseTeamsException If Mandatory or invalid parameter is passed
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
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
	protected TaskResult<StepStatus> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		
		//set task request so that child modules can use it
		if (baseStep instanceof AbstractBaseStep) {
			((AbstractBaseStep)baseStep).setTaskRequest(request);
		}
		
		//Execute the step, which retrieves the step status
		StepStatus stepStatus = baseStep.executeStep(jobData, 
				jobContext, session);

		// Exceptions thrown by the step propagate to the caller of this task.
		TaskResult<StepStatus> taskResult = new TaskResult<StepStatus>();
		taskResult.setResultObject(stepStatus);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}


}

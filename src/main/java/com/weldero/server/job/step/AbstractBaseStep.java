/*
 * Gives job steps a common executeStep that delegates to the subclass's executeBaseStep. It logs
 * entry and exit, and logs any BaseTeamsException before rethrowing it unchanged. It also holds a
 * TaskRequest, which must be set before execution because the subclasses pass it to the tasks they
 * run.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.job.JobContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBaseStep extends BaseStep {

	private static final Log log = LogFactory.getLog(AbstractBaseStep.class);
	
	/**
	 * Shared by every task a subclass runs within one execution. It stays null until
	 * setTaskRequest is called.
	 */
	private TaskRequest taskRequest = null; 

	@Override
	public StepStatus executeStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeStep()");
		StepStatus stepStatus = null;
		try {	
			stepStatus = executeBaseStep(jobData, jobContext, securitySession);
		} catch (BaseTeamsException te) {			
			log.error(te);
			throw te;
		} 
		log.trace("<<executeStep()");
		return stepStatus;
	}
	
	/**
	 * This method is to be implemented by the inherited classes.
	 */
	protected abstract  StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException ;
	
	public TaskRequest getTaskRequest() {
		return taskRequest;
	}

	public void setTaskRequest(TaskRequest taskRequest) {
		this.taskRequest = taskRequest;
	}
}

/*
 * Returns the step map from JobXMLParser.getSteps() as the task result, with no filtering in this
 * class. The task takes no parameters and its validation makes no checks, so each call yields
 * whatever the parser returns, including null or an empty map.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.Step;
import com.weldero.server.job.util.JobXMLParser;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllJobStepsTask extends TeamsTask<Map<String,List<Step>>> {

	private static final Log log = LogFactory.getLog(RetrieveAllJobStepsTask.class);

	/**
	 * creates RetrieveAllJobStepsTask instance
	 * 
	 */
	public RetrieveAllJobStepsTask() {
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult<Map<String,List<Step>>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask");
		  
	    // The map reference goes into the result as it is, so the caller holds the same instance
	    // the parser returned.
	    final Map<String,List<com.weldero.job.Step>> stepsMap = JobXMLParser.getSteps();	    

		TaskResult<Map<String,List<com.weldero.job.Step>>> taskResult = new TaskResult<Map<String,List<com.weldero.job.Step>>>();
		
		taskResult.setResultObject(stepsMap);
		
		log.trace("<<executeTask");
		return taskResult;
	}
}

/*
 * Gets the BPM access token for the session's login name from the factory-supplied BPM service and
 * returns it as the task's result object with result code 0. The task holds no state and takes no
 * parameters.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMServicePlugin;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the BPM access token.
 */
public class RetrieveAccessTokenTask extends TeamsTask
{
    /* Used for logging */
    private static final Log log = LogFactory.getLog(RetrieveAccessTokenTask.class);

	@Override
	protected TaskResult<String> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	
		log.debug("Retrieving the bpm acces token started");
		
		// The cast requires the factory to return a BPMServicePlugin for this user; any other
		// BPMService implementation throws ClassCastException here.
		BPMServicePlugin bpmService = (BPMServicePlugin)BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		
		TaskResult<String> result = new TaskResult<String>();
        result.getResultDetails().setResultObject(bpmService.getBpmAcessToken());
        log.debug("BPM Access Token retrieved");
        result.getResultDetails().setResultCode(0);
		
        log.debug("Retrieving the bpm acces token completed");
		
		return result;
	}

	/**
	 * Left empty because the task has no fields or inputs to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}
        
}

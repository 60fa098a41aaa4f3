/*
 * Looks up the subprocess instances of a given parent process instance through a BPM service tied
 * to the session's user, after checking that a parent id was supplied.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of subprocesses for the specified parent process instance id
 */
public class RetrieveSubProcessesTask extends TeamsTask<List<ProcessInstance>> 
{
    /**
     * Fixed by the constructor; this is the only input the lookup uses besides the session.
     */
    private ProcessInstanceId parentId = null;
	private static final Log log = LogFactory.getLog(RetrieveSubProcessesTask.class);
	
	/**
	 * Retrieves a list of subprocesses for the specified parent process instance id
	 * @param parentId
	 */
	public RetrieveSubProcessesTask(ProcessInstanceId parentId)
	{
		this.parentId = parentId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
			{
		//ensure the parameters are valid
		assertParameterNotNull("Parent Process Instance Id", parentId);
	}

	@Override
	protected TaskResult<List<ProcessInstance>> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{    
	    log.debug(">>retrieveSubProcessTask()");
		// The service comes from the factory for the session's login name, so the lookup goes
		// through a service tied to the caller rather than through the internal-user pool.
		BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
		List<ProcessInstance> processInstances = bpmService.retrieveSubProcesses(parentId);
		TaskResult<List<ProcessInstance>> taskResult = new TaskResult<List<ProcessInstance>>();
		// The list from retrieveSubProcesses is passed on as is; an empty or null list reaches the
		// caller unchanged, and no result code is set here.
		taskResult.setResultObject(processInstances);
		log.debug("<<retrieveSubProcessTask()");
		return taskResult;
	}

}

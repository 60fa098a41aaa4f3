package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

/**
 * Get all process definitions
 */
public class RetrieveAllProcessDefinitionsTask extends TeamsTask<List<ProcessDefinition>>
{   

    /**
     * Execute the task
     * @param request the task request
     * @param session the security session
     * @return the task result
     * @throws BaseTeamsException iff any error occur
     */
    @Override
    protected TaskResult<List<ProcessDefinition>> executeTask(TaskRequest request,
                                                              SecuritySession session)
        throws BaseTeamsException
    {
        List<ProcessDefinition> processDefinition = null;

        // Definitions are listed as the session user, with no rule filtering applied.
        BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);

        // Get the list of process definitions from the BPM Service
        processDefinition = bpmService.retrieveAllProcessDefinitions();

        TaskResult<List<ProcessDefinition>> taskResult = new TaskResult<List<ProcessDefinition>>();
        // The service's list is returned as it comes back, including a null or empty list.
        taskResult.getResultDetails().setResultObject(processDefinition);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }

     /**
     * There are no parameters to validate.
     *
     * @param request The task request initiated on behalf of the session user.
     * @param session The {@link com.eldanex.security.SecuritySession} to use to complete this task on behalf of.
     *
     * @throws BaseTeamsException Any error that occurs during validation.
     */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
}

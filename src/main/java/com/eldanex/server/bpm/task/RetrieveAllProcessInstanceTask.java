package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessInstance;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

/**
 * Tasks that retrieve a list of processInstances in the BPM
 */
public class RetrieveAllProcessInstanceTask<Context extends ProcessInstanceContext> extends TeamsTask<List<ProcessInstance<Context>>>
{

    /**
     * Executes a task that retrieve a list of processInstances registered in the BPM
     *
     * @param request      The task request initiated on behalf of the session user.
     * @param session      The {@link SecuritySession} to use to complete this task on behalf of.
     * @return The TaskResult with the TaskResultDetails with the list of all process instances from
     * the BPM
     * @throws BaseTeamsException Thrown if any error occurs during the course of completing the
     *                            task.
     */
    @Override
    protected TaskResult<List<ProcessInstance<Context>>> executeTask(TaskRequest request,
                                                           SecuritySession session)
        throws BaseTeamsException
    {

        // All instances the service returns for the session user are passed back without
        // filtering.
        BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
        List<ProcessInstance<Context>> processInstance = bpmService.retrieveAllProcessInstances();

        // A raw TaskResult is used so the generic list type needs no conversion; the caller gets
        // the list as returned.
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultObject(processInstance);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }

    /**
     * There are no parameters to validate.
     *
     * @param request The task request initiated on behalf of the session user.
     * @param session The {@link SecuritySession} to use to complete this task on behalf of.
     * @throws BaseTeamsException Any error that occurs during validation.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
        throws BaseTeamsException
    {

    }
}

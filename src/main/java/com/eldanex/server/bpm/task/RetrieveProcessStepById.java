/*
 * Retrieves one process step by id, passing a language preference along, through the BPM service
 * for the session's login name, and wraps the step in a result with code 0.
 */
package com.eldanex.server.bpm.task;

import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessStep;
import com.eldanex.bpm.ProcessStepId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveProcessStepById extends TeamsTask<ProcessStep> {

    private ProcessStepId processStepId = null;
    /**
     * Forwarded to retrieveProcessStep unchanged; it may be null because nothing checks it.
     */
    private String languagePreference;

    public RetrieveProcessStepById(final ProcessStepId processStepId, String languagePreference) {
        this.processStepId = processStepId;
        this.languagePreference = languagePreference;
    }

    @Override
    protected TaskResult<ProcessStep> executeTask(final TaskRequest request,
                                                  final SecuritySession session) throws BaseTeamsException {
        BPMService bpmService =
                BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);
        // Both the step id and the language preference go to the service as given, and its return
        // value, null included, becomes the result object.
        ProcessStep resultObj = bpmService.retrieveProcessStep(processStepId, languagePreference);
        TaskResult<ProcessStep> taskResult = new TaskResult<ProcessStep>();
        taskResult.getResultDetails().setResultObject(resultObj);
        taskResult.getResultDetails().setResultCode(0);
        return taskResult;
    }

    /**
     * Nothing is validated, so neither the step id nor the language preference is checked before
     * executeTask runs.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session)
            throws BaseTeamsException {

    }
}

/*
 * Checks that a participant and its first and last names are present, stores it through the shared
 * WorkflowStorageManager instance, and reports success with result code 0.
 */
package com.eldanex.server.workflow.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.workflow.entity.WorkflowStorageManager;
import com.eldanex.user.ParticipantData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateParticipantTask extends WorkflowTask{

    private static final Log log = LogFactory.getLog(CreateParticipantTask.class);

    private ParticipantData participant;

    
    public CreateParticipantTask(ParticipantData participant){

        this.participant = participant;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>CreateParticipantTask");

        // First check if the participant has the required fields
        assertParameterNotNull("Participant", participant);
        // These checks call the participant's getters, so they must stay after the check on
        // participant itself.
        assertParameterNotNull("First Name", participant.getFirstName());
        assertParameterNotNull("Last Name", participant.getLastName());

        // Any failure here surfaces as an exception from createParticipant, so no TaskResult is
        // built for a failed store.
        WorkflowStorageManager.getInstance().createParticipant(participant, request.getStorageContext(), session);

        // All went well since an exception was not thrown, so set the resultDetails
        TaskResult taskResult = new TaskResult();
        // Only the result code is set; no result object is attached, so callers get no identifier
        // for the stored participant.
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<createParticipantTask");
        return taskResult;
    }
}

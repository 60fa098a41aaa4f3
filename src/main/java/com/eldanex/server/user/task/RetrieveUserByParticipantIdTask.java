/*
 * Fetches a single user by participant id from the request's storage context. The null check on
 * the id sits in validateRequestAndParameters, while executeTask only queries UserStorageManager
 * and wraps the user, without setting a result code.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

public class RetrieveUserByParticipantIdTask extends TeamsTask<TeamsUser>
{

    /**
     * Stored as passed; null is not rejected in the constructor but in the validation hook below.
     */
    private String _participantId;

    /**
     * Constructor
     * @param participantId
     */
    public RetrieveUserByParticipantIdTask(String participantId)
    {
        _participantId = participantId;
    }

    @Override
    protected TaskResult<TeamsUser> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Unlike the other lookups in this package, no security session is passed to storage here.
        TeamsUser user = UserStorageManager.getInstance().retrieveUserByParticipantId(
                _participantId, request.getStorageContext());
        TaskResult<TeamsUser> result = new TaskResult<TeamsUser>();
        result.setResultObject(user);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("participantId", _participantId);        
    }

}

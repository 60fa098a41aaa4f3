/*
 * Grants one user candidate security policy administrator status by passing the stored identifier,
 * the request's storage context and the session to the user storage manager, then returns a result
 * with code 0. An exception from the storage call propagates, so that result is built only after
 * the grant returns.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GrantCandidateSecurityPolicyAdministratorTask extends TeamsTask
{
    private final static Log log                = LogFactory.getLog(GrantCandidateSecurityPolicyAdministratorTask.class);
    /**
     * Kept exactly as passed to the constructor; nothing in this class checks it for null.
     */
    private UserIdentifier   user;

    public GrantCandidateSecurityPolicyAdministratorTask(UserIdentifier user)
    {
        this.user = user;
    }
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    	log.trace(">>>GrantCandidateSecurityPolicyAdministratorTask");
    	
        UserStorageManager.getInstance().grantCandidateSecurityPolicyAdministrator(user, request.getStorageContext(), session);
        
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<<GrantCandidateSecurityPolicyAdministratorTask");
        
        return taskResult;
    }
    /**
     * The empty body means this class adds no check of the user identifier before the storage
     * call.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }
}

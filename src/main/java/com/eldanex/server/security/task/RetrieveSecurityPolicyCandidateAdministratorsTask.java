/*
 * Retrieves the users who may be made security policy administrators by delegating to the security
 * policy storage manager, and wraps the returned array in a task result with code 0. The task
 * holds no input of its own, so nothing is validated and the outcome depends only on the request's
 * storage context and the session.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSecurityPolicyCandidateAdministratorsTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSecurityPolicyCandidateAdministratorsTask.class);

    /**
     * Constructor.
     */
    public RetrieveSecurityPolicyCandidateAdministratorsTask()
    {
        // Default constructor
    }

    /**
     * Execute this task.
     *
     * @param request the Task Request
     * @param teamsSecuritySession the security session
     * @throws com.eldanex.common.exception.BaseTeamsException thrown if any errors occur
     *
     * @return the Task Result
     *
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveSecurityPolicyCandidateAdministratorsTask");

        // No parameter check comes before this call because the task carries no state;
        // BaseTeamsException from the storage call propagates straight to the caller, and no
        // result is built.
        TeamsUser[] users = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicyCandidateAdministrators(request.getStorageContext(), teamsSecuritySession);

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(users);
        log.debug("<<<RetrieveSecurityPolicyCandidateAdministratorsTask");

        return taskResult;
    }
}

/*
 * Returns the users who administer one security policy, read through the security policy storage
 * manager, as the result object of the task result details with code 0. The policy id comes from
 * the constructor and is checked for null only when executeTask runs, so a task built with a null
 * id fails at execution rather than at construction.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveSecurityPolicyAdministratorsTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSecurityPolicyAdministratorsTask.class);

    /**
     * Package-private, so code in the same package can change it after construction; executeTask
     * uses whatever value it holds when it runs.
     */
    TeamsNumberIdentifier securityPolicyId;

    /**
     * Constructor.
     *
     * @param securityPolicyId the Security Policy Id
     */
    public RetrieveSecurityPolicyAdministratorsTask(TeamsNumberIdentifier securityPolicyId)
    {
        this.securityPolicyId = securityPolicyId;
    }

    /**
     * Execute this task.
     *
     * @param request the Task Request
     * @param teamsSecuritySession the security session
     * @throws com.eldanex.common.exception.BaseTeamsException thrown if any errors occur
     *
     * @return the Task Result
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveSecurityPolicyAdministratorsTask");
        assertParameterNotNull("Security Policy Id", securityPolicyId);

        // The request's storage context and the session are passed through unchanged, and the
        // returned array goes into the result without filtering.
        TeamsUser[] users = SecurityPolicyStorageManager.getInstance().retrieveSecurityPolicyAdministrators(securityPolicyId,request.getStorageContext(), teamsSecuritySession );

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(users);
        log.debug("<<<RetrieveSecurityPolicyAdministratorsTask");
        return taskResult;
    }
}

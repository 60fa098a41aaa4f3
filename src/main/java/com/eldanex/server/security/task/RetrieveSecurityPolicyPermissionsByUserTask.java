/*
 * Retrieves one user's permissions within one security policy from the permissions storage manager
 * and returns them as an array in the task result details with code 0. Both ids come from the
 * constructor; executeTask checks the policy id and then the user id for null before the storage
 * call, so when both are null the policy id is the one reported.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.PermissionsStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveSecurityPolicyPermissionsByUserTask
 */
public class RetrieveSecurityPolicyPermissionsByUserTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSecurityPolicyPermissionsByUserTask.class);
    TeamsNumberIdentifier securityPolicyId;
    /**
     * Package-private like the policy id, so it can be reassigned within the package before the
     * task runs.
     */
    UserIdentifier userId;

    /**
     * Constructor.
     *
     * @param securityPolicyId the Security Policy Id
     * @param userId a user
     */
    public RetrieveSecurityPolicyPermissionsByUserTask(TeamsNumberIdentifier securityPolicyId, UserIdentifier userId)
    {
        this.securityPolicyId = securityPolicyId;
        this.userId = userId;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveSecurityPolicyPermissionsByUserTask");
        assertParameterNotNull("Security Policy Id", securityPolicyId);
        assertParameterNotNull("User Id", userId);

        // Yields an array, unlike the user group variant, which yields a single
        // SecurityPermissions; the array is handed to the caller exactly as storage returns it.
        SecurityPermissions[] perms = PermissionsStorageManager.getInstance().
                retrieveSecurityPolicyPermissionsByUser(securityPolicyId, userId, request.getStorageContext(), teamsSecuritySession);

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(perms);
        log.debug("<<<RetrieveSecurityPolicyPermissionsByUserTask");
        return taskResult;
    }
}

/*
 * Retrieves the permissions a user group holds within a security policy, as a single
 * SecurityPermissions object, and returns it in the task result details with code 0. The policy id
 * and user group id come from the constructor and are null-checked in that order when the task
 * runs. The lookup uses the permissions storage manager's by-user-group method rather than the
 * by-user one.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.PermissionsStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveSecurityPolicyPermissionsTask
 */
public class RetrieveSecurityPolicyPermissionsTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveSecurityPolicyPermissionsTask.class);

    TeamsNumberIdentifier securityPolicyId;
    /**
     * Identifies a user group, not a user; it becomes the second argument of the by-user-group
     * lookup.
     */
    TeamsNumberIdentifier userGroupId;

    /**
     * RetrieveSecurityPolicyPermissionsTask
     *
     * @param securityPolicyId the Security Policy Id
     * @param userGroupId a UserGroup Id
     */
    public RetrieveSecurityPolicyPermissionsTask(TeamsNumberIdentifier securityPolicyId, TeamsNumberIdentifier userGroupId)
    {
        this.securityPolicyId = securityPolicyId;
        this.userGroupId = userGroupId;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveSecurityPolicyPermissionsTask");
        assertParameterNotNull("Security Policy Id", securityPolicyId);
        assertParameterNotNull("User Group Id", userGroupId);
        SecurityPermissions perms = PermissionsStorageManager.getInstance().retrieveSecurityPolicyPermissionsByUserGroup
                (securityPolicyId, userGroupId, request.getStorageContext(),  teamsSecuritySession);

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        // The object from storage is stored without a null check, so if storage returns null the
        // result object is null.
        taskResult.getResultDetails().setResultObject(perms);
        log.debug("<<<RetrieveSecurityPolicyPermissionsTask");
        return taskResult;
    }
}

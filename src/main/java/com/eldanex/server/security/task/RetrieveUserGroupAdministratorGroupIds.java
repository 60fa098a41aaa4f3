/*
 * Asks the security storage manager for the ids of the user groups that a given user administers
 * and returns the list as the task result object with code 0. The user id is a plain string held
 * from construction and passed to storage as given, with no parameter assertion before the call.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveUserGroupAdministratorGroupIds
 */
public class RetrieveUserGroupAdministratorGroupIds extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveUserGroupAdministratorGroupIds.class);

    /**
     * A String rather than a UserIdentifier; it starts null and is set only by the constructor.
     */
    private String _userId = null;

    /**
     *
     * @param userId the user Id
     */
    public RetrieveUserGroupAdministratorGroupIds(String userId)
    {
        _userId = userId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug("ExecuteTask.");

        // Get the ids of the groups this user administers.
        List results = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds(_userId, request.getStorageContext(), teamsSecuritySession);

        // Create the task result.
        TaskResult taskResult = new TaskResult();
        // The list is passed on unchanged, so its element type is whatever the storage manager
        // supplies.
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }
}

/*
 * Returns the administrators of one user group, as the list the security storage manager produces,
 * in the task result object with code 0. The group id is captured at construction and rejected
 * when null before any storage call is made.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveUserGroupAdministratorsTask
 */
public class RetrieveUserGroupAdministratorsTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveUserGroupAdministratorsTask.class);

    /**
     * Private and set only by the constructor, so the group being queried cannot change after the
     * task is built.
     */
    private TeamsNumberIdentifier _userGroupId;

    /**
     * Retrieve the administrators of the given UserGroup
     *
     * @param userGroupId the UserGroup Id.
     */
    public RetrieveUserGroupAdministratorsTask(TeamsNumberIdentifier userGroupId)
    {
        _userGroupId = userGroupId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug("ExecuteTask.");

        // Validate the group.
        assertParameterNotNull("GroupId", _userGroupId);

        // Get the administrators.
        List results = null;
        // This replaces the null assigned just above; the list from storage goes into the result
        // unchanged, so its element type is whatever the storage manager supplies.
        results = SecurityStorageManager.getInstance().retrieveUserGroupAdministrators(_userGroupId, request.getStorageContext(), teamsSecuritySession);

        // Create the task result.
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }
}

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

public class RetrieveUserGroupChildGroupsTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveUserGroupChildGroupsTask.class);

    /**
     * Required when the task runs; construction accepts null.
     */
    TeamsNumberIdentifier _parentId;

    /**
     * Retrieve the children of the given UserGroup
     *
     * @param parentId the parent group Id.
     */
    public RetrieveUserGroupChildGroupsTask(TeamsNumberIdentifier parentId)
    {
        _parentId = parentId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug("ExecuteTask.");

        // Validate the parent.
        assertParameterNotNull("ParentId", _parentId);

        // Get the user groups.
        List results = null;
        // Returns the groups listed as children of the parent, as storage returns them; deeper
        // descendants are not gathered here.
        results = SecurityStorageManager.getInstance().retrieveUserGroupChildGroups(_parentId, request.getStorageContext(), teamsSecuritySession);

        // Create the task result.
        TaskResult taskResult = new TaskResult();
        // The list is returned on the task result, not in its result details.
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }
}

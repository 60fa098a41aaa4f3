/*
 * Deletes one system setting component group, chosen by its identifier, through the shared
 * SystemStorageManager using the request's storage context. Validation only rejects a null
 * identifier, and whether that group exists or still has components is left to the storage
 * manager. The task returns an empty result and does no cache broadcast.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delete a system setting component group with the specified id.
 * 
 *
 */

public class DeleteSystemSettingsComponentGroupByIdTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(DeleteSystemSettingsComponentGroupByIdTask.class);

    /**
     * Identifier of the group to delete, set once by the constructor.
     */
    private TeamsNumberIdentifier groupId;

    /**
     * Constructor
     * 
     * @param groupId - Id of the component group to be deleted.
     */
    public DeleteSystemSettingsComponentGroupByIdTask(TeamsNumberIdentifier groupId)
    {
        this.groupId = groupId;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only null is rejected; the identifier's value is not inspected here.
        super.assertParameterNotNull("groupId", this.groupId);
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>>deleteSystemSettingsComponentGroupById");
        }
        // Failures surface as BaseTeamsException from the storage manager and skip the exit trace.
        SystemStorageManager.getInstance().deleteSystemSettingsComponentGroupById(this.groupId, request.getStorageContext());
        if (log.isTraceEnabled())
        {
            log.trace("<<<deleteSystemSettingsComponentGroupById");
        }
        // An empty result; callers learn of success only by the absence of an exception.
        return new TaskResult();
    }
}

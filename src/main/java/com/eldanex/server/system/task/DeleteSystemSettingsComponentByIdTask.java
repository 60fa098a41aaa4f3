/*
 * Deletes one system setting component, chosen by its identifier, through the shared
 * SystemStorageManager using the request's storage context. Validation only rejects a null
 * identifier; whether the identifier exists is left to the storage manager. The task returns an
 * empty result and sends no cache broadcast.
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
 * Delete a system setting component with the specified id.
 * 
 *
 */

public class DeleteSystemSettingsComponentByIdTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(DeleteSystemSettingsComponentByIdTask.class);

    /**
     * Identifier of the component to delete, set once by the constructor.
     */
    private TeamsNumberIdentifier componentId;

    /**
     * Constructor
     * 
     * @param componentId - Id of the component to be deleted.
     */
    public DeleteSystemSettingsComponentByIdTask(TeamsNumberIdentifier componentId)
    {
        this.componentId = componentId;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only null is rejected; an identifier for a component that does not exist passes
        // validation.
        super.assertParameterNotNull("componentId", this.componentId);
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
            log.trace(">>>deleteSystemSettingsComponentById");
        }
        // Any failure comes from the storage manager as a BaseTeamsException and propagates to the
        // caller, skipping the exit trace.
        SystemStorageManager.getInstance().deleteSystemSettingsComponentById(this.componentId, request.getStorageContext());
        if (log.isTraceEnabled())
        {
            log.trace("<<<deleteSystemSettingsComponentById");
        }
        // An empty result; no object or count of deleted rows is returned.
        return new TaskResult();
    }
}

/*
 * Looks up the managed directory tied to a business process instance and returns it as the task
 * result. The process instance id is fixed at construction and checked for null in
 * validateRequestAndParameters. It is then passed, with the request's storage context, to
 * ManagedDirectoryEntityStorageManager.retrieveManagedDirectoryByProcessId.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

public class RetrieveManagedDirectoryByProcessIdTask extends TeamsTask<ManagedDirectory> {

    private ProcessInstanceId _processInstanceId;

    public RetrieveManagedDirectoryByProcessIdTask(ProcessInstanceId processInstanceId) {
        this._processInstanceId = processInstanceId;
    }

    /**
     * Run the task and execute
     *
     * @param request TaskRequest
     * @param session SecuritySession
     * @return managed directory
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult<ManagedDirectory> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The storage manager's answer is returned unchanged; this method neither checks it for
        // null nor converts a missing directory into an error.
        ManagedDirectory managedDirectories = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByProcessId(this._processInstanceId, request.getStorageContext());
        TaskResult<ManagedDirectory> result = new TaskResult<ManagedDirectory>();
        result.setResultObject(managedDirectories);
        return result;
    }

    /**
     * Verify all requiired parameters are set
     *
     * @param request TaskRequest
     * @param session SecuritySession
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Uses the base class assertion to fail with this message when the process instance id is
        // null, since the lookup needs it as its only key.
        super.assertParameterNotNull("A process instance must be supplied.", this._processInstanceId);
    }
}

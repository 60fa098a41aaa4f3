/*
 * Retrieves the roles from the RoleStorageManager singleton for the request's storage context and
 * session, and returns them as a TaskResult with result code 0. Entry and exit are traced, and a
 * BaseTeamsException from storage propagates uncaught.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.RoleStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves the roles from the RoleStorageManager
 * @see com.eldanex.role.Role Role
 *
 */
public class RetrieveRolesTask extends TeamsTask<Role[]> {
    /** logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveRolesTask.class);

    /**
     * Main logic body
     * @return TaskResult<Role[]> Task result
     */
    @Override
    protected TaskResult<Role[]> executeTask(TaskRequest req, SecuritySession session) throws BaseTeamsException {
        log.trace(">>RetrieveRolesTask"); //$NON-NLS-1$

        Role[] roles = null;

        TaskResult<Role[]> result = new TaskResult<Role[]>();
        // The array is handed back exactly as the storage manager returns it, with no filtering or
        // sorting here.
        roles = RoleStorageManager.getInstance().retrieveRoles(req.getStorageContext(), session);
        result.setResultObject(roles);

        result.getResultDetails().setResultCode(0);

        log.trace("<<RetrieveRolesTask");
        return result;
    }

    /**
     * Does nothing.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException{
    }
}

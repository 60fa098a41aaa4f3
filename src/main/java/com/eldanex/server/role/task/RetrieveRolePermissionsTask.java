/*
 * Loads role permissions from the RoleStorageManager, either for the one role given at
 * construction or, when none was given, for all roles. Both paths return an array: a
 * single-element array for one role, or the storage manager's array for all roles. The result code
 * is set to 0 once the lookup has returned.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.RolePermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.RoleStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that calls the retrieve method from the RoleStorageManager
 * @see com.eldanex.server.role.entity.RoleStorageManager
 *
 */
public class RetrieveRolePermissionsTask extends TeamsTask<RolePermissions[]> {
    /** logger for this class */
    private static final Log log = LogFactory.getLog(RetrieveRolePermissionsTask.class);

    /**
     * When null, as left by the no-argument constructor, executeTask asks for every role's
     * permissions.
     */
    private RoleIdentifier _roleIdentifier = null;
    
    public RetrieveRolePermissionsTask(){
        
    }
    /**
     * Passing null here behaves the same as the no-argument constructor.
     */
    public RetrieveRolePermissionsTask(RoleIdentifier roleIdentifier){
        _roleIdentifier = roleIdentifier;
    }
    /**
     * Main logic body
     * @return TaskResult<RolePermissions[]> Task result
     */
    @Override
    protected TaskResult<RolePermissions[]> executeTask(TaskRequest req, SecuritySession session) throws BaseTeamsException {
        log.trace(">>RetrieveRolePermissionsTask"); //$NON-NLS-1$

        RolePermissions[] roles = null;

        TaskResult<RolePermissions[]> result = new TaskResult<RolePermissions[]>();
        // For one role, the single result is wrapped in a one-element array so callers get the
        // same type on both paths.
        if (_roleIdentifier!=null){
            roles = new RolePermissions[1];
            // The array slot holds whatever the storage manager returns for this role.
            roles[0] = RoleStorageManager.getInstance().retrieveRolePermissionsForRole(_roleIdentifier, req.getStorageContext(), session);
        }else{
            roles = RoleStorageManager.getInstance().retrieveRolePermissionsForAllRoles(req.getStorageContext(), session);
        }
        result.setResultObject(roles);

        result.getResultDetails().setResultCode(0);

        log.trace("<<RetrieveRolePermissionsTask");
        return result;
    }

    /**
     * Does nothing.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException{
    }
}

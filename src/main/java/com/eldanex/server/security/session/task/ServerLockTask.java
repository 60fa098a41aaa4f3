package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eldanex Server global lock
 *
 */

public class ServerLockTask extends TeamsTask<Boolean>
{
    private static final Log log = LogFactory.getLog(ServerLockTask.class);
    
    /**
     * Passed through unchanged to the stored lock; no values are checked here.
     */
    private char lockServer;

    public ServerLockTask(char lockServer)
    {
        this.lockServer = lockServer;
    }
    
    /**
     * override abstract method
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        return;
    }   
    
    /**
     * Updates the OTMM server lock; only allowed for system administrators.
     * 
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>ServerLockTask");

        // verify session user is system admin
        if (!session.isSystemAdministrator())
        {
            throw new BaseTeamsException("message.error.security.invalid.permission.edit", "User does not have permission to access the server lock: " +
                                                                    session.getLoginName());
        }

        // update/insert the server lock
        SecuritySessionStorageManager.getInstance().updateOTMMServerLock(this.lockServer, request.getStorageContext());
               
        //populate result with true
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // Always true on success; a refused caller gets an exception, never false.
        taskResult.setResultObject(new Boolean(true));
        taskResult.getResultDetails().setResultCode(0);
        
        log.debug("<<ServerLockTask");
        return taskResult;
    }
}

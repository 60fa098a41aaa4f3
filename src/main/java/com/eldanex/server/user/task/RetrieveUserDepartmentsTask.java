/*
 * Lists the user departments returned by UserStorageManager for the request's storage context and
 * the caller's session, and hands back that array in a TaskResult with result code 0. The task
 * takes no constructor parameters, so there is nothing to null-check.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserDepartment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserDepartmentsTask extends UserTask{
    
    private static final Log log = LogFactory.getLog(RetrieveUserDepartmentsTask.class);
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveUserDepartmentsTask");
        // The null initial value is overwritten at once; the storage call is the only real
        // assignment.
        UserDepartment[] results = null;
        results = UserStorageManager.getInstance().retrieveUserDepartments(request.getStorageContext(),session);
    
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUserDepartmentsTask");
        return taskResult;  
    }

}

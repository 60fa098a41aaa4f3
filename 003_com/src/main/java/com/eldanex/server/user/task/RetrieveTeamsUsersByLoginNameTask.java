/*
 * Looks up users for an array of login names and returns the TeamsUser array from the user storage
 * layer as the task's result object, with result code 0. The names are stored by the constructor
 * and only used when executeTask runs.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveTeamsUsersByLoginNameTask extends UserTask{
    
    private static final Log log = LogFactory.getLog(RetrieveTeamsUsersByLoginNameTask.class);
    private String[] users;    
    public RetrieveTeamsUsersByLoginNameTask(String[] users){
        this.users = users;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveTeamsUsersByLoginNameTask");
        
        assertParameterNotNull("Array of String loginNames", users);
        // The storage call gets the request's storage context and the caller's security session
        // along with the names, after the check on the array.
        TeamsUser[] usersInfo = UserStorageManager.getInstance().retrieveTeamsUsersByLoginName(users, request.getStorageContext(), session);
    
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(usersInfo);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveTeamsUsersByLoginNameTask");
        return taskResult;
    }    

}

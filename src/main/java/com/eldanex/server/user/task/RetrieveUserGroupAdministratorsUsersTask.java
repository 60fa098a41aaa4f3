/*
 * Retrieves the user-group administrator users that UserStorageManager returns for one user
 * identifier. executeTask null-checks the identifier, hands it with the storage context and caller
 * session to storage, and returns the resulting TeamsUser array with result code 0.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupAdministratorsUsersTask extends UserTask{
    
    private static Log log = LogFactory.getLog(RetrieveUserGroupAdministratorsUsersTask.class);
    /**
     * Target user, given at construction; checked for null only when executeTask runs.
     */
    private UserIdentifier userId;
    
    public RetrieveUserGroupAdministratorsUsersTask(UserIdentifier userId){
        this.userId = userId;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveUserGroupAdministratorsUsersTask");
        
        assertParameterNotNull("UserId", userId);
        // The null placeholder is replaced by the storage call's result; if that call throws, the
        // exit debug line is never logged.
        TeamsUser[] users = null;        
       
        users =  UserStorageManager.getInstance().retrieveUserGroupAdministratorsUsers(userId,request.getStorageContext(),session);
      
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(users);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUserGroupAdministratorsUsersTask");
        return taskResult;
    }

}

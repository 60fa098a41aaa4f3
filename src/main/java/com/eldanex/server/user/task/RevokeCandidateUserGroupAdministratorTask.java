/*
 * Calls UserStorageManager's revokeCandidateUserGroupAdministrator for a single user identifier,
 * using the request's storage context and the caller's session. The identifier is null-checked
 * first. The returned TaskResult holds only result code 0 and no object; a failure surfaces as a
 * thrown exception, which also skips the exit debug line.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RevokeCandidateUserGroupAdministratorTask extends UserTask {

    private static final Log log = LogFactory.getLog(RevokeCandidateUserGroupAdministratorTask.class);
    /**
     * Set once by the constructor and read only in executeTask.
     */
    private UserIdentifier user;
    
    public RevokeCandidateUserGroupAdministratorTask(UserIdentifier user){
        this.user = user;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RevokeCandidateUserGroupAdministratorTask");
        
        assertParameterNotNull("User Identifier", user);        
        UserStorageManager.getInstance().revokeCandidateUserGroupAdministrator(user,request.getStorageContext(),session);
       
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RevokeCandidateUserGroupAdministratorTask");
        return taskResult;
    }

}

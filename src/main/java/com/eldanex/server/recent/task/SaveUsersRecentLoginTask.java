/*
 * Task that saves one user's last login time through SecuritySessionStorageManager, using the
 * storage context of the task request, and returns true when the save completes. The record is
 * fixed at construction, and validateRequestAndParameters rejects it when null.
 */
package com.eldanex.server.recent.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.user.UsersRecentLogin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveUsersRecentLoginTask extends TeamsTask<Boolean> {

    private static final Log log = LogFactory.getLog(SaveUsersRecentLoginTask.class);

    private UsersRecentLogin usersRecentLogin;
    public SaveUsersRecentLoginTask(UsersRecentLogin recentAccessObject) {
        this.usersRecentLogin = recentAccessObject;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession reqSession) throws BaseTeamsException {
        // The name given here identifies the missing parameter when the record is null.
        assertParameterNotNull("usersRecentLogin", usersRecentLogin);
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession reqSession) throws BaseTeamsException {
        log.trace(">>executeTask()");
        try{
            // Any exception from the storage manager is caught here and replaced below.
            SecuritySessionStorageManager.getInstance().saveLastLoginTime(usersRecentLogin, request.getStorageContext());
        }catch(Exception e){
            log.error("An error occurred while logging users recent login details. User id - " + usersRecentLogin.getUserId().asString());
            // The new exception carries a message key and the user id but not the caught
            // exception, so the original cause is only visible through the log line above.
            throw new BaseTeamsException("message.error.save.users.recent.login.failed","An error occurred while logging users recent login details. User id - " + usersRecentLogin.getUserId().asString());
        }
        //wrap as TaskResult and return
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // The result is true whenever this line is reached; failure is reported only by the
        // exception.
        taskResult.setResultObject(true);
        log.trace("<<executeTask()");
        return taskResult;
    }
}

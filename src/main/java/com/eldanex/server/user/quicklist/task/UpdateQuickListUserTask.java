/*
 * Saves changes to one quick-list member entry. The constructor stores the UserQuickListUser, and
 * validation rejects it when null. executeTask passes it with the request's storage context to
 * UserQuickListStorageManager.updateQuickLstUser and returns a TaskResult with no result object.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickListUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateQuickListUserTask extends TeamsTask {                

    private static final Log log = LogFactory.getLog(UpdateQuickListUserTask.class);


    private UserQuickListUser _user;


    public UpdateQuickListUserTask(UserQuickListUser user) {
        _user = user;
    }


    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. CreateUserQuickListTask");

        // The entry is passed as is. No separate list or user identifier is given to this task, so
        // the storage call gets only the object itself.
        UserQuickListStorageManager.getInstance().updateQuickLstUser(_user, request.getStorageContext());

        TaskResult r = new TaskResult();

        log.trace("<<<ExecuteTask. CreateUserQuickListTask");

        return r;
    }

 
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("user", _user);

    }


}

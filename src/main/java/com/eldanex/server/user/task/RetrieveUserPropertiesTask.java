/*
 * Loads the properties record of one user. executeTask null-checks the identifier before touching
 * storage, fetches the UserProperties through UserStorageManager using the request's storage
 * context and caller session, and returns it in a TaskResult with result code 0. An exception from
 * storage propagates and skips the exit log line.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UserProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserPropertiesTask extends UserTask {

    private static final Log log = LogFactory.getLog(RetrieveUserPropertiesTask.class);
    /**
     * Identifier captured at construction and read only by executeTask.
     */
    private UserIdentifier _userId;

    public RetrieveUserPropertiesTask(UserIdentifier user) {
        _userId = user;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>RetrieveUserPropertiesTask");
        assertParameterNotNull("User Identifier", _userId);

        UserProperties usrProps = UserStorageManager.getInstance().retrieveUserProperties(_userId,
                request.getStorageContext(), session);

        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(usrProps);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrieveUserPropertiesTask");

        return taskResult;
    }

}

/*
 * Finds users by email address and returns them as a List. executeTask fetches an array from
 * UserStorageManager with the address, storage context and session, and wraps it with
 * Arrays.asList. The validation hook is emptied, so even a null address reaches storage.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersByEmailAddress extends TeamsTask {

    private static final Log log = LogFactory.getLog(RetrieveUsersByEmailAddress.class);

    private String _emailAddress;

    public RetrieveUsersByEmailAddress(String emailAddress) {
        this._emailAddress = emailAddress;
    }

    @Override
    protected TaskResult<List<TeamsUser>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>RetrieveUsersByEmailAddress");
        TaskResult taskResult = new TaskResult();
        try {
            TeamsUser[] users = UserStorageManager.getInstance().retrieveUsersByEmailAddress(
                    _emailAddress, request.getStorageContext(), session);
            // Fixed-size list backed by the array, so callers can't add or remove elements; a null
            // array throws here and is caught below.
            List<TeamsUser> userList = Arrays.asList(users);
            taskResult.setResultObject(userList);
        } catch (Exception e) {
            log.warn("Error retrieving users by email address:  " + e);
            // Every exception from the block, including a BaseTeamsException from storage, is
            // rewrapped under one message key with the cause kept.
            throw new BaseTeamsException("message.error.user.unable-to-retrieve-user",
                    "Error retrieving users by email address", e);
        }
        log.debug("<<RetrieveUsersByEmailAddress");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        
    }
}

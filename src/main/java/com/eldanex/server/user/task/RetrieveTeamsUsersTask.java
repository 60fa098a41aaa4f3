/*
 * Looks up full user records for a batch of user identifiers and returns them as the task result.
 * executeTask checks the identifier array for null, passes it with the request's storage context
 * and the caller's session to the shared UserStorageManager instance, and wraps the returned array
 * in a TaskResult with result code 0.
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

public class RetrieveTeamsUsersTask extends UserTask<TeamsUser[]>
{
    private static final Log log = LogFactory.getLog(RetrieveTeamsUsersTask.class);
    /**
     * Identifiers supplied at construction; the array reference is kept as given, not copied here.
     */
    private UserIdentifier[] users;

    public RetrieveTeamsUsersTask(UserIdentifier[] users)
    {
        this.users = users;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>>RetrieveTeamsUsersTask");

        assertParameterNotNull("List of User Identifier", users);
        TeamsUser[] usersInfo = UserStorageManager.getInstance().retrieveTeamsUsers(users,
                request.getStorageContext(), session);

        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(usersInfo);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveTeamsUsersTask");
        return taskResult;
    }

}

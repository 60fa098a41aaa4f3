/*
 * Resets a password from an email address alone by chaining two other tasks.
 * RetrieveUsersByEmailAddress finds the users with that address, then
 * ResetUserPasswordByLoginNameTask resets the first one found by its login name. Both subtasks run
 * with the request and session given to this task. Any failure, including finding no user,
 * surfaces as a BaseTeamsException with the reset-failed message key.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.TeamsUser;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resets the password of the user identified by an email address.
 */
public class ResetUserPasswordByEmailAddressTask extends TeamsTask
{
    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private static final Log log = LogFactory.getLog(ResetUserPasswordByEmailAddressTask.class);

    /**
     * Set only by the constructor; validateRequestAndParameters is empty, so a null address passes
     * straight to the lookup task.
     */
    private String _emailAddress = null;


    
    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * @param emailAddress
     */
    public ResetUserPasswordByEmailAddressTask(String emailAddress)
    {
        _emailAddress = emailAddress;
    }


    //=========================================================================
    //= Protected Operations
    //=========================================================================

    /**
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<String> executeTask (TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>ResetUserPasswordByEmailAddressTask");

        TaskResult taskResult = new TaskResult();
        try
        {
            RetrieveUsersByEmailAddress retrieveUsersTask = new RetrieveUsersByEmailAddress(this._emailAddress);
            // Runs the lookup through its public execute entry point with this task's own request
            // and session.
            TaskResult<List<TeamsUser>> retrieveUsersResult = retrieveUsersTask.execute(request, session);
            List<TeamsUser> userList = retrieveUsersResult.getResultObject();

            // A null list and an empty list both mean no match, and throwing here stops before any
            // reset is tried.
            if ( userList == null || userList.isEmpty() )
            {
                log.warn("Error resetting user's password.  No users found.");
                throw new BaseTeamsException("message.error.user.reset.password.failed", "Error resetting user's password.  No users found.");
            }

            // When several users share the address, only the first in the returned list is reset.
            String loginName = userList.get(0).getLoginName();

            ResetUserPasswordByLoginNameTask task = new ResetUserPasswordByLoginNameTask(loginName);
            // The reset subtask's result is not read; only an exception from it counts as failure.
            task.execute(request, session);

        }
        catch (Exception ex)
        {
            // This also catches the no-users exception thrown above, so that case is wrapped again
            // under the same message key with the first exception as its cause.
            log.warn("Error resetting user's password:  ", ex);
            throw new BaseTeamsException("message.error.user.reset.password.failed", "Error resetting user's password", ex);
        }

        log.debug("<<ResetUserPasswordByEmailAddressTask");

        return taskResult;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

}

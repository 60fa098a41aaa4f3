/*
 * Logs out every client session except the caller's own session and any session of the TSERVER
 * user. All client sessions come from RetrieveAllClientSessionsTask. Each remaining session gets a
 * LogoutTask with immediate cleanup, so all removals finish before this task returns. The
 * ignore-error flag goes to each LogoutTask and from there to its cleanup.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.task.RetrieveAllClientSessionsTask;
import com.eldanex.user.ClientSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to log out all users.
 */
public class LogoutAllUsersTask extends TeamsTask
{
    // user id of the server, whose sessions are not logged out
    public static final String TSERVER_ID = "TSERVER";

    // logging variables
    private static final Log log = LogFactory.getLog(LogoutAllUsersTask.class);

    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean _ignoreError = false;

    public LogoutAllUsersTask()
    {
    }

    public LogoutAllUsersTask(boolean ignoreError)
    {
        _ignoreError = ignoreError;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest,
     *      SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // generate a list of all sessions
        RetrieveAllClientSessionsTask retrieveAllClientsTask =
                new RetrieveAllClientSessionsTask();
        TaskResult result = retrieveAllClientsTask.execute(request, session);
        // The result object must be a ClientSession array; a null array would throw when the loop
        // starts.
        ClientSession[] clientSessions = (ClientSession[]) result.getResultObject();

        // loop thru all sessions and log them out (the current session and TSERVER are excluded)
        for (ClientSession clientSession : clientSessions)
        {
            // The caller's session is skipped by id, and TSERVER by a case-insensitive user-id
            // match, so "tserver" is also kept. A null user id would throw here.
            if (clientSession.getSessionId() != session.getId()
                    && !clientSession.getUserId().equalsIgnoreCase(TSERVER_ID))
            {
                // Narrows the stored session id to the int that LogoutTask and LogoutCleanupTask
                // take.
                int sessionId = (int)clientSession.getSessionId();
                // false selects immediate cleanup instead of a queued message. Passing an explicit
                // user, login and session stops LogoutTask from falling back to the caller's own
                // session.
                LogoutTask logoutTask = new LogoutTask(false,
                        clientSession.getUserId(),
                        clientSession.getLoginName(),
                        new Integer(sessionId),
                        _ignoreError);
                // executeTask is called directly with the caller's request and session. Each
                // LogoutTask also publishes its own logout event unless the request suppresses
                // events.
                logoutTask.executeTask(request, session);
            }
        }
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<executeTask()");
        return taskResult;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

}

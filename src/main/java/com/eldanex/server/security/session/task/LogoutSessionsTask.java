/*
 * Logs out a given list of sessions by id. It loads the matching client sessions from storage and
 * runs a LogoutTask for each with asynchronous cleanup turned off. Each session is therefore
 * cleaned up at once through LogoutCleanupTask rather than by a queued message.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.user.ClientSession;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs out all sessions specified. Call this when a collection of sessions
 * need to be closed.
 *
 *
 */
public class LogoutSessionsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LogoutSessionsTask.class);
    private List<Long> sessionIds;
    private boolean eventSendingSuppressed= false;


    /**
     * Initializes the task...
     *
     * @param sessionIds - the ids of the sessions to be logged out
     */
    public LogoutSessionsTask(List<Long> sessionIds)
    {
        this.sessionIds = sessionIds;
    }

    public LogoutSessionsTask(List<Long> sessionIds, boolean eventSendingSuppressed)
    {
        this.sessionIds = sessionIds;
        this.eventSendingSuppressed = eventSendingSuppressed;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Only a null list is rejected here; an empty list passes.
        super.assertParameterNotNull("sessionIds", sessionIds);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        LogoutTask logOutUser = null;
        ClientSession[] listOfClientSessions = SecuritySessionStorageManager.getInstance().
                getClientSessionsByIds(request.getStorageContext(), sessionIds);

        for(ClientSession cs : listOfClientSessions) {
            // No login id is passed, so the logout log line and event carry null as the login
            // name; a non-null user id and session id make LogoutTask target this session rather
            // than the caller's.
            logOutUser = new LogoutTask(false, cs.getUserId(), null, (int)cs.getSessionId(), false);
            // Sets suppression on the shared request object itself, so it stays on for the rest of
            // the loop and for anything else run later with this request.
            if (eventSendingSuppressed)
            	request.setEventSendingSuppressed(true);
            // Calls executeTask directly, unlike the other tasks here, which are run through
            // execute.
            logOutUser.executeTask(request, session);
        }

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<executeTask()");

        return taskResult;
    }

}

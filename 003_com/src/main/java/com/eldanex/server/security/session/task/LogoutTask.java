/*
 * Ends a session in one of two ways: by queueing a logout message for asynchronous cleanup, or by
 * running LogoutCleanupTask at once. It then publishes a logout event. With no target given, it
 * logs out the caller's own session and invalidates that session object straight away.
 * LogoutAllUsersTask instead passes an explicit target for each session.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Logout task
 */
public class LogoutTask extends TeamsTask
{
    // logging variables
    private static final Log log = LogFactory.getLog(LogoutTask.class);

    /**
     * Defaults to true, so the no-argument and one-argument-default constructors queue the
     * cleanup.
     */
    private boolean _logoutAsyncronously = true;
    /**
     * Target session, user and login. When all three are null, executeTask uses the caller's
     * session instead.
     */
    private Integer _sessionId = null;
    private String _userId = null;
    private String _loginId = null;
    /**
     * Forwarded only to LogoutCleanupTask on the immediate path; the queued message does not carry
     * it.
     */
    private boolean _ignoreError = false;

    /**
     * Construct with default settings
     *
     */
    public LogoutTask()
    {
    }

    /**
     * Construct with flag to logout asyncronously
     *
     * @param logoutAsynchronously  Flag for asynchronously (true) or immediate
     *                              (false)
     */
    public LogoutTask(boolean logoutAsynchronously)
    {
        _logoutAsyncronously = logoutAsynchronously;
    }

    public LogoutTask(boolean logoutAsynchronously, String userId, String loginId,
                      Integer sessionId, boolean ignoreError)
    {
        _logoutAsyncronously = logoutAsynchronously;
        _userId = userId;
        _loginId = loginId;
        _sessionId = sessionId;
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

        // Copied into locals so that filling in defaults never changes the fields.
        Integer sessionId = _sessionId;
        String userId = _userId;
        String loginId = _loginId;
        SecuritySession sessionToLogout = null;
        // set default values based on current session if logoutTask values aren't set
        if (userId == null && sessionId == null && loginId == null)
        {
            // Defaults apply only when all three targets are null. If only some are set, the rest
            // stay null, and the immediate path then needs sessionId to be non-null for intValue.
            sessionId = new Integer(session.getId());
            userId = session.getUserId().toString();
            loginId = session.getLoginName();
            sessionToLogout = session;
        }

        // log info
        if (log.isInfoEnabled())
        {
            log.info(new StringBuffer("User ")
                            .append(loginId).append(" (")
                            .append("session ").append(sessionId).append(") has logged out").toString());
        }

        // Mark this session as not valid for proceeding
        if (sessionToLogout != null)
        {
            // The validation key -1 marks the caller's session invalid at once, even while
            // asynchronous cleanup is still pending. Explicit targets are not marked, since no
            // session object for them is held here.
            sessionToLogout.setValidationKey(-1);
        }

        if (_logoutAsyncronously)
        {
            sendLogoutMessage(sessionId, userId);
        }
        else
        {
            log.debug("Performing immediate logout");
            // Cleanup runs inside this task with the caller's request and session, so it is
            // finished before the event is sent.
            new LogoutCleanupTask(sessionId.intValue(), userId, _ignoreError).execute(request, session);
        }

        // send logout event
        if (!request.isEventSendingSuppressed())
        {
            // The event is sent with the caller's session even when another user is logged out;
            // loginId names the user who was logged out.
            sendLogoutEvent(session, loginId);
        }

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * Sends sessionId and userId as one map message to the "TEAMS/logout" destination, through the
     * connection factory named by JmsUtil.CONNECTION_FACTORY_JNDI_NAME.
     */
    private void sendLogoutMessage(Integer sessionId, String userId)
            throws BaseTeamsException
    {
        HashMap map = new HashMap();
        map.put("sessionId", sessionId);
        map.put("userId", userId);

        if (log.isDebugEnabled())
        {
            log.debug("sending asynchronous message to logout cleanup process for sessionId " + sessionId);
        }

        // send a logout message to the cleanup process
        JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
                "TEAMS/logout",
                "logout",
                JmsUtil.buildMessageListForOneMessageMap(map),
                true);

    }

    /**
     * No checks; null targets are handled by the defaults in executeTask.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

    private void sendLogoutEvent(SecuritySession session, String loginId)
            throws BaseTeamsException
    {
        Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                                4,
                                WorkflowEvents.LOGOUT_EVENT_ID);
        event.setObjectData(loginId, loginId, "USER");
        event.setMessage("Successful logout.");
        EventPublisher.sendTeamsEvent(event, true, session);
    }

}

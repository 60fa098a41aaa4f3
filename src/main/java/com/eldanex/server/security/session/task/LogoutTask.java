/*
 * Logs out one session: the explicit target, or the calling session itself when the user id, login
 * id and session id are all null. It logs the logout and, only in the self case, sets the calling
 * session's validation key to -1. It then cleans up, by default by queuing a JMS message to the
 * logout destination, otherwise by running LogoutCleanupTask at once. Finally it publishes a
 * logout event unless the request suppresses events.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.ejb.JNDIConstants;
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
 * Logs out the user with a given session ID.
 *
 *
 */
public class LogoutTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LogoutTask.class);
    /**
     * Defaults to true; only constructors that take this flag change it.
     */
    private boolean _logoutAsyncronously = true;
    private Integer _sessionId;
    private String _userId ;
    private String _loginId;
	private boolean _ignoreError = false;

    public LogoutTask()
    {
    }

    public LogoutTask(boolean logoutAsynchronously)
    {
        _logoutAsyncronously = logoutAsynchronously;
    }

    public LogoutTask(boolean logoutAsynchronously, boolean ignoreError)
    {
        _logoutAsyncronously = logoutAsynchronously;
        _ignoreError = ignoreError;
    }

    public LogoutTask(boolean logoutAsynchronously, String userId, String loginId, Integer sessionId, boolean ignoreError)
    {
        _logoutAsyncronously = logoutAsynchronously;
        _userId = userId;
        _loginId = loginId;
        _sessionId = sessionId;
        _ignoreError = ignoreError;
    }


    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        Integer sessionId = _sessionId;
        String userId = _userId;
        String loginId = _loginId;
        SecuritySession sessionToLogout = null;


        // Without explicit targets, log out the calling session
        if (userId == null && sessionId == null && loginId == null) {
            sessionId = new Integer(session.getId());
            userId = session.getUserId().toString();
            loginId = session.getLoginName();
            sessionToLogout= session;
        }



        if (log.isInfoEnabled())
            log.info( //
                new StringBuffer("User ").append(loginId) //
                    .append(" (").append("session ").append(sessionId).append(")") //
                    .append(" has logged out").toString());

        // Mark the session as invalid so it is rejected when used in future
        // requests
        if (sessionToLogout != null)
            sessionToLogout.setValidationKey(-1);

        // Proceed with clean up
        if (_logoutAsyncronously)
        {

            // Cleanup happens later, in whatever consumes the logout queue; this method returns
            // right after the message is sent.
            sendLogoutMessage(sessionId, userId, _ignoreError);
        }
        else
        {
            log.debug("Performing immediate logout");
            // The cleanup runs under the caller's session, not under the session being removed.
            new LogoutCleanupTask(sessionId, userId, _ignoreError).execute(request, session);
        }


        if (!request.isEventSendingSuppressed())
        {
        	// The event is published under the caller's session even when another session was
        	// logged out.
        	sendLogoutEvent(session, loginId);
        }

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<executeTask()");

        return taskResult;
    }

    private void sendLogoutMessage(Integer sessionId, String userId, Boolean ignoreError)
    		throws BaseTeamsException
		{
			// Packs the session id, user id and ignore-error flag into a single map message sent
			// to the logout destination.
			HashMap map = new HashMap();
			map.put("sessionId", sessionId);
			map.put("userId", userId);
			map.put("ignoreError", ignoreError);

			if (log.isDebugEnabled())
				log.debug("sending asynchronous message to logout cleanup process for sessionId " + sessionId);

			JmsUtil.sendMessages(
			        JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
			        JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX+ "/jms/TEAMS/logout",
			        "logout",
			        JmsUtil.buildMessageListForOneMessageMap(map),
			        true);
		}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	}
    
    private void sendLogoutEvent(SecuritySession session, String loginId)
            throws BaseTeamsException
    {
    	String userId = _userId;
    	// Falls back to the caller's user id only when none was given at construction; explicit
    	// targets use _userId as passed.
    	if (userId == null)
    		userId = session.getUserId().toString();
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.LOGOUT_EVENT_ID);
        event.setObjectData(userId, loginId, "USER");
        event.setMessage("Successful logout.");
        // The local flag is read from the caller's session, not from the session that was logged
        // out.
        if (session.isLocalSession())
        {
            NameValue [] nvPairs = new NameValue[1];
            nvPairs[0] = new NameValue("internal session", String.valueOf(session.isLocalSession()));
            event.setData(nvPairs);
        }        
        EventPublisher.sendTeamsEvent(event, true, session);
    }
}

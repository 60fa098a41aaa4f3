/*
 * Ends every client session except the caller's own and those whose user id is TSERVER. It first
 * copies the matching sessions from a retrieval task so their ids and login names are still known.
 * Then it asks storage to remove all client sessions, passing the caller's session id and TSERVER.
 * Afterwards it clears each copied session's cache category and, unless the request suppresses
 * events, publishes one logout event per session. The copy has to be made before the bulk removal.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.user.task.RetrieveAllClientSessionsTask;
import com.eldanex.user.ClientSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Logs out all users with the exception of the current session and the "system" user.
 *
 *
 */
public class LogoutAllUsersTask extends TeamsTask
{
    private static final Log   log                                = LogFactory.getLog(LogoutAllUsersTask.class);
    /**
     * Compared case-insensitively against user ids, so tserver is also spared.
     */
    public static final String TSERVER_ID = "TSERVER";

	/**
	 * Handed to the storage removal call.
	 */
	private boolean _ignoreError = false;

    public LogoutAllUsersTask()
    {
    }

    public LogoutAllUsersTask(boolean ignoreError)
    {
    	_ignoreError = ignoreError;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");


        List<ClientSession> clientSessionsList = new ArrayList<ClientSession>();

        RetrieveAllClientSessionsTask retrieveAllClientsTask = new RetrieveAllClientSessionsTask();
        TaskResult result = retrieveAllClientsTask.execute(request, session);
        ClientSession[] clientSessions = (ClientSession[]) result.getResultObject();

        for (ClientSession clientSession : clientSessions)
        {
            // Keeps a session only if it is neither the caller's session nor owned by TSERVER;
            // only kept sessions get cache clearing and events below.
            if (clientSession.getSessionId() != session.getId() && !clientSession.getUserId().equalsIgnoreCase(TSERVER_ID))
                clientSessionsList.add(clientSession);
        }


        SecuritySessionStorageManager.getInstance().removeAllClientSessions(  //
            request.getStorageContext(), session.getId(), TSERVER_ID, _ignoreError);

        for (ClientSession clientSession : clientSessionsList)
        {
            // The id is narrowed to int before becoming the cache category name; for example,
            // session 42 gives "42".
            Integer sessionId = new Integer((int)clientSession.getSessionId());
            CacheManager.getInstance().removeCachedCategory(String.valueOf(sessionId));
            // Suppression skips only the event; cache clearing still happens for every kept
            // session.
            if (request.isEventSendingSuppressed())
            {
            	continue;
            }
            sendLogoutEvent(session, clientSession.getLoginName());
        }


        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);


        log.trace("<<executeTask()");

        return taskResult;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	}
    
    private void sendLogoutEvent(SecuritySession session, String loginId)
            throws BaseTeamsException
    {
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 4, WorkflowEvents.LOGOUT_EVENT_ID);
        // The login name fills both identifier fields of the event, whereas LogoutTask puts the
        // user id in the first.
        event.setObjectData(loginId, loginId, "USER");
        event.setMessage("Successful logout.");
        EventPublisher.sendTeamsEvent(event, true, session);
    }
}

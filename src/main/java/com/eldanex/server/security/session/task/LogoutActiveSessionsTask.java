/*
 * Asks the session storage manager to log out all active sessions, passing it the current security
 * session and the request's storage context. Nothing is validated and nothing is returned, and the
 * result carries no object.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.SessionInfo;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to invalidate other active user sessions.
 * 
 *
 */
public class LogoutActiveSessionsTask extends TeamsTask<Void>
{
    private static final Log log = LogFactory.getLog(LogoutActiveSessionsTask.class);


	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		// No parameters to validate
	}

	@Override
	protected TaskResult<List<SessionInfo>> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		
		SecuritySessionStorageManager.getInstance().logoutAllActiveSessions(session, request.getStorageContext());
		
		log.trace("<<executeTask()");
		
		// A fresh TaskResult with no result object set is returned, so success is signalled only
		// by not throwing.
		return new TaskResult<List<SessionInfo>>();
	}

}

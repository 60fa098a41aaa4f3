/*
 * Checks that a caller's SecuritySession matches a stored client session by asking
 * SecuritySessionStorageManager.authenticateUserSession with the request's storage context. A
 * match yields a result with code 0 and no result object. No match becomes an exception, so
 * callers learn of an invalid session only by the throw.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to authenticate a user or <code>SecuritySession</code> against the
 * authentication database to determine if that user or session is valid.
 */
public class AuthenticateUserSessionTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(AuthenticateUserSessionTask.class);
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>AuthenticateUserSessionTask");
		SecuritySessionStorageManager storageManager = SecuritySessionStorageManager.getInstance();
		// True only when exactly one client_sessions row has this session id and either this user
		// or the server user TSERVER; more than one matching row throws inside the storage
		// manager.
		boolean valid = storageManager.authenticateUserSession(session, request.getStorageContext());
		if (!valid)
		{
			String msgId = "message.error.security.invalid.security.session";
			// The id in the message comes from the session's TSecCtx, while the lookup above used
			// session.getId().
			throw new BaseTeamsException(msgId, "SecuritySession for session " + session.getTSecCtx().getSessionId() + " is invalid.");
		}
		TaskResult result = new TaskResult();
		result.getResultDetails().setResultCode(0);
		log.trace("<<AuthenticateUserSessionTask");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//do nothing here.
	}

	protected Object validateUserCanExecuteTask(SecuritySession session)
	{
		// NOOP.  We are validating the session.
		return null;
	}
}

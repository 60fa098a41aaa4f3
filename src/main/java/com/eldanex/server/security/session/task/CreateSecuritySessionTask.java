/*
 * Builds a new SecuritySession for a given user. It draws a session id from
 * SecuritySessionStorageManager, loads the user's role for its name, and packs both with the
 * user's details into a TSecCtx. The session gets a validation key and is returned with result
 * code 0; this task writes no client_sessions row itself.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.security.TSecCtx;

/**
 * The CreateSecuritySessionTask class is used to create a new session for a user
 */
public class CreateSecuritySessionTask extends TeamsTask<SecuritySession>
{
	private static final Log log = LogFactory.getLog(CreateSecuritySessionTask.class);

	private TeamsUser _user;
	
	public CreateSecuritySessionTask(TeamsUser user)
	{
		_user = user;
	}

	@Override
	protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>CreateSecuritySessionTask");

		// retrieveNextSessionId returns the absolute value of an int drawn from a SecureRandom.
		int sessionId = SecuritySessionStorageManager.getInstance().retrieveNextSessionId(session, request.getStorageContext());
		
		// Only the role's name is taken from this lookup; the numeric role id comes from the user.
		Role role = RoleStorageManager.getInstance().retrieveRole(_user.getRoleId(), request.getStorageContext(), session);

		TSecCtx tSecCtx = new TSecCtx(
				sessionId, _user.getUserId().toString(), _user.getLoginName().toString(),
				_user.getRoleId().getTeamsNumberId().intValue(), role.getName(), _user.getName(), _user.getsUserId(), _user.getDomainName());

		SecuritySession securitySession = new SecuritySession(tSecCtx);
		SecuritySessionValidationUtil.setValidationKey(securitySession);

		TaskResult<SecuritySession> taskResult = new TaskResult<SecuritySession>();
		taskResult.setResultObject(securitySession);
		taskResult.getResultDetails().setResultCode(0);
		log.trace("<<CreateSecuritySessionTask");
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}
}

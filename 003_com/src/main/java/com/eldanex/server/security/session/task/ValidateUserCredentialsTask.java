/*
 * Checks a login name and password digest by running a real login and, on success, logging that
 * new session straight out, so no session stays open. The answer is a Boolean result that is true
 * only when the login reports success; a BaseTeamsException from the login makes it false. A
 * separate helper logs and publishes a failed-login event, but executeTask does not call it.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.SessionlessFailedLoginEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateUserCredentialsTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(ValidateUserCredentialsTask.class);
	
	private String _loginName;
	private String _password;
	/**
	 * Set once per instance from HostnameUtils.getHostname() and passed to LoginTask as the client
	 * host.
	 */
	private String _clientHost = HostnameUtils.getHostname();
	
	public ValidateUserCredentialsTask(String loginName, String passwordDigest)
	{
		_loginName = loginName;
		_password = passwordDigest;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>ValidateUserCredentialsTask");
		
		Boolean validated = Boolean.FALSE; 
		try
		{
			LoginTask loginTask = new LoginTask(_loginName, _password, _clientHost);
			TaskResult res = loginTask.execute(request, session);
			if (res.isResultSuccessful())
			{
				validated = Boolean.TRUE;
				SecuritySession userSession = (SecuritySession)res.getResultObject();
				LogoutTask logoutTask = new LogoutTask();
				// Logs out the session the login just created, not the caller's session, so only
				// the test session is closed.
				logoutTask.execute(request, userSession);
			}
		}
		catch (BaseTeamsException e)
		{
			log.info("The user credentials were invalid.");
		}
		
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(validated);
		// Result code 0 is set even when validated is false, because invalid credentials are not
		// treated as a task failure.
		taskResult.getResultDetails().setResultCode(0);
		
		log.trace("<<ValidateUserCredentialsTask");
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Do nothing
	}

	/**
	 * Logs a failed user login event 
	 * 
	 * @param session The current session.
	 */
	protected void logFailedUserLoginEvent(SecuritySession session)	
	{
		if (log.isInfoEnabled())
			log.info("User " + _loginName + " failed to login.");
		
    	// Publish failed login event
    	try {EventPublisher.sendTeamsEvent(new SessionlessFailedLoginEvent(_loginName), true, session);}
    	catch (BaseTeamsException e)
    	{
    		// A failure to publish is only logged, so callers never see it.
    		log.error(new StringBuilder("Couldn't log failed login event: ").append(e.getDebugMessage()));
    	}	
		
	}
	
}

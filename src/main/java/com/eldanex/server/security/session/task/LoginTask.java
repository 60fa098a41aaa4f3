package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.SessionlessFailedLoginEvent;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authorize a user with a specific password and possibly machine id.
 * TODO Lookup existing SecuritySession so
 * 1. Session login or logout my not have to reset previously restricted server resource
 *    registrations if the SecuritySession has not changed (do lite version)
 * 2. Allow lazy initialization of restricted server content for a SecuritySession without
 *    having to relogon (I.E. get fresh instance of SecuritySession and call login).
 * 3. Staged SecuritySession get/create lifecycle management (contingent upon #2 and #1).
 *
 */
public class LoginTask extends TeamsTask<SecuritySession>
{
    private static final Log log = LogFactory.getLog(LoginTask.class);

    private String _userId = null;    
    private String _password = null;    
    private String _passwordDigest = null;
    private String _clientHost = null;
    
    /**
     * Login with user id and password.
     * 
     * @param userId
     * @param password
     * @param clientHost
     */
    public LoginTask(String userId, String password,String clientHost)
    {
        _userId = userId;
        _password = password;
        _clientHost = clientHost;
    }
    
    /**
     * Login with user id, password and password digest.
     * 
     * @param userId
     * @param password
     * @param passwordDigest
     * @param clientHost
     */
    public LoginTask(String userId,
                     String password,
                     String passwordDigest,
                     String clientHost)
    {
        _userId = userId;
        _password = password;
        _passwordDigest = passwordDigest;
        _clientHost = clientHost;
    }
    
    /**
     * 
     * @param request
     * @param session
     * @return the login session for the registered user.
     * @throws BaseTeamsException
     */
    protected TaskResult<SecuritySession> executeTask(
        TaskRequest request, 
        SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>LoginTask");
        SecuritySession newSession = null;
        try
        {
            String allowExternalAuth = SystemSettingTaskHelper.
            getSystemSetting("SECURITY", "SERVER",
                    "ALLOW_EXTERNAL_AUTHENTICATION");
            
            //if external authentication is enabled use the LoginUsingExternalAuthenticationTask
            if ("Y".equals(allowExternalAuth))
            {
                log.debug("External authentication is enabled"+_userId);
                LoginUsingExternalAuthenticationTask externalAuthenticationTask = new LoginUsingExternalAuthenticationTask(_userId, _password,_clientHost);
                TaskResult taskResult = externalAuthenticationTask.execute( request, session);
                newSession = (SecuritySession) taskResult.getResultObject();
            }else{
                // The local path passes the digest as well as the password.
                TeamsTask loginTask = new LoginUserTask(_userId, _password,_passwordDigest,_clientHost);
                TaskResult taskResult = loginTask.execute( request, session);
                 newSession = (SecuritySession) taskResult.getResultObject();
            }

        }
        catch (LicenseException le)
        {
            throw le; // rethrow license exception
        }
        catch (BaseTeamsException e)
        {
            throw e;
        }
        TaskResult<SecuritySession> taskResult = new TaskResult<SecuritySession>();
        taskResult.setResultObject(newSession);
        taskResult.getResultDetails().setResultCode(0);
        log.trace(">>LoginTask");
        return taskResult;
    }
    
	@Override
    protected void validateRequestAndParameters(TaskRequest request, 
        SecuritySession session) throws BaseTeamsException
    {
	}
    
    protected void logFailedUserLoginEvent(TaskRequest request, SecuritySession failedSession)
    {
    	if (log.isInfoEnabled())
    		log.info("User " + _userId + " failed to login.");
        try {
            // Failed logins have no session of their own, so the event is sent under a cached
            // server session kept under its own key, "login.user.cache".
            SecuritySession serverSession =
                new LoginServerUserTask("login.user.cache").
                    execute(request, null).getResultObject();
            EventPublisher.sendTeamsEvent(
            		new SessionlessFailedLoginEvent(_userId),false,serverSession);
        } catch(BaseTeamsException e) {
            log.error(new StringBuffer("Couldn't log failed login event: ").
                append(e.getMessage()));
        }
    }
}

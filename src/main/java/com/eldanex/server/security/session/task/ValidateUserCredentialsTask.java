package com.eldanex.server.security.session.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.net.HostnameUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.SessionlessFailedLoginEvent;
import com.eldanex.user.ClientApplication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task validates the users credentials.
 */
public class ValidateUserCredentialsTask extends TeamsTask<Boolean> {

	/**
	 * The logger
	 */
	private static final Log log = LogFactory.getLog(ValidateUserCredentialsTask.class);

	/**
	 * The login name of the user to validate
	 */
	private String _loginName;
	
	/**
	 * The password of the user to validate
	 */
	private String _password;

    /**
     * The client application from which the user is logging in from
     */
    private ClientApplication _clientApplication = new ClientApplication(HostnameUtils.getHostname());

	/**
	 * Constructor
	 * 
	 * @param loginName The login name of the user to validate
	 * @param passwordDigest The password digest of the user to validate
	 */
	public ValidateUserCredentialsTask(String loginName, String passwordDigest) {
		// The second argument is a digest, but it is stored in _password and handed to LoginTask
		// as is.
		_loginName = loginName;
		_password = passwordDigest;
	}
	
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>ValidateUserCredentialsTask");
		// The outcome stays FALSE unless the login succeeds. A login that throws is caught below,
		// so bad credentials give a successful result holding FALSE, not an error.
		Boolean validated = Boolean.FALSE;
		SecuritySession userSession = null;

        try {
            LoginTask loginTask = new LoginTask(_loginName,_password, _clientApplication.getClientHost());
            TaskResult res = loginTask.execute(request, session);
            if(res.isResultSuccessful())
            {
                validated = true;
                userSession = (SecuritySession)res.getResultObject();
                // -- Close the session that was only opened to check the credentials
                LogoutTask logoutTask = new LogoutTask();
                // The session opened only to test the credentials is closed at once, so a check
                // leaves no open login behind. If the logout throws, the exception is caught below
                // and the result is FALSE even though the credentials were accepted.
                logoutTask.execute(request,userSession);
            }
        } catch (BaseTeamsException e) {
            log.info("The user credentials were invalid.");
        }

		
		// -- Send result
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(validated);
		// Code 0 is set whatever the outcome; callers must read the Boolean to learn the answer.
		taskResult.getResultDetails().setResultCode(0);
		log.trace(">>ValidateUserCredentialsTask");
		return taskResult;
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	}

    /**
     * Log an event to notify that the specified user failed to log in.
     *
     * @param session The session used to send the event
     */
    protected void logFailedUserLoginEvent(SecuritySession session) {

        if (log.isInfoEnabled())
        {
            log.info("User " + _loginName + " failed to login from client : (" + _clientApplication.getClientHost() +
                    "/" + _clientApplication.getClientIpAddress() + ")");
        }

        try
        {
            Event event = new SessionlessFailedLoginEvent(_loginName);

            // Set the data
            NameValue[] nameValues = new NameValue[1];
            // The event carries exactly one name-value pair, the client IP address.
            nameValues[0] = new NameValue("Client IP", _clientApplication.getClientIpAddress());
            event.setData(nameValues);

            // Send the event
            EventPublisher.sendTeamsEvent(event, true, session);
        } catch (BaseTeamsException e)
        {
            // A failure to publish the event is only logged, so the failed-login path itself never
            // throws from here.
            log.error(new StringBuilder("Couldn't log failed login event: ").append(e.getDebugMessage()));
        }
    }
}

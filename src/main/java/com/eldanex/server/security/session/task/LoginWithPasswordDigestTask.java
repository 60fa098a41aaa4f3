package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.ClientApplication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to login to TEAMS using a username and a password digest. A new User
 * Security Session will be created.
 */
@Deprecated
public class LoginWithPasswordDigestTask extends TeamsTask<SecuritySession> {

	private static final Log log = LogFactory.getLog(LoginWithPasswordDigestTask.class);

	/**
	 * The id of the user to authenticate
	 */
	private String _userId;

	/**
	 * The password digest of the user
	 */
	private String _passwordDigest;

	/**
	 * The client application from which the user is logging in from
	 */
	private ClientApplication _clientApplication;

	/**
	 * Constructor
	 * 
	 * @param userId The teams user Id of the the person logging in
	 * @param passwordDigest The password digest of the person logging in.
	 * @param clientApplication The {@link ClientApplication} from which the user is logging in
	 */
	public LoginWithPasswordDigestTask(String userId, String passwordDigest,
			ClientApplication clientApplication) {
		// Values are only stored here. They are checked when the task runs, not when it is built.
		_userId = userId;
		_passwordDigest = passwordDigest;
		_clientApplication = clientApplication;
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException {
		log.trace(">>executeTask()");
		// Use another task to execute
		LoginUserTask loginTask = new LoginUserTask(_userId, null, _passwordDigest,
		        _clientApplication);
		// The digest goes in the third argument with null in the second, so the login is attempted
		// with the digest rather than a plain password. The new session comes from the inner
		// task's result, and any exception it throws passes straight up to the caller.
		SecuritySession newSession = loginTask.execute(request, session).getResultObject();

		// -- Send result
		TaskResult<SecuritySession> result = new TaskResult<SecuritySession>();
		result.setResultObject(newSession);
		log.trace("<<executeTask()");
		return result;
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	        throws BaseTeamsException {
		// Only the user id and the digest are checked. A null client application is passed on
		// unchanged to the login task.
		super.assertParameterNotNull("userId", _userId);
		super.assertParameterNotNull("passwordDigest", _passwordDigest);
	}
}

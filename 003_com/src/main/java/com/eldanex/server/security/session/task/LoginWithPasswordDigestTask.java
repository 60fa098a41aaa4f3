package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Login with password digest task
 */
@Deprecated
public class LoginWithPasswordDigestTask extends TeamsTask<SecuritySession>
{
  // logging variables
  private static final Log log = LogFactory.getLog(LoginWithPasswordDigestTask.class);

	// member variables
	private String _userId;
	/**
	 * Used both as the required input and as the digest set on the inner login task.
	 */
	private String _passwordDigest;
  private String _clientHost;

    /**
     * Constructor
     *
     * @param userId    User ID for login
     * @param passwordDigest  Password digest for login
     * @param clientHost  The hostname from which the client communicates with TEAMS
     */
    public LoginWithPasswordDigestTask(String userId,
																	   String passwordDigest,
                                       String clientHost)
    {
        _userId = userId;
        _passwordDigest = passwordDigest;
        _clientHost = clientHost;
    }

  /**
   * @see	com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
   */
  protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException
  {
    log.trace(">>executeTask()");

		// perform login w/ password digest task
		LoginUserTask loginTask = new LoginUserTask(_userId, null, _passwordDigest, _clientHost);
		// The password is passed as null, so the inner task requires isSkipPasswordCheck to be
		// true or it throws an invalid-user error; no ticket is requested.
		SecuritySession newSession =
			loginTask.execute(request, session).getResultObject();

    // return the new session in the result object
    TaskResult<SecuritySession> result = new TaskResult<SecuritySession>();
    // The result code is not set here, unlike in LoginUserTask.
    result.setResultObject(newSession);

    log.trace("<<executeTask()");
		return result;
  }

	/**
	 * @see	com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// validate the parameters
		super.assertParameterNotNull("userId", _userId);
		// A null digest is rejected here, before executeTask runs.
		super.assertParameterNotNull("passwordDigest", _passwordDigest);
	}

}

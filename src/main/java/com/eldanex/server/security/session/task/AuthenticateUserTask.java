/*
 * Checks whether a user id and password digest pair is known. It passes both, exactly as given to
 * the constructor, to UserStorageManager.doesUserExist and returns the answer as a Boolean result
 * with code 0.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>AuthenticateUserTask</code> is used to determine if a user with the given password digest exists in the database.
 */
public class AuthenticateUserTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(AuthenticateUserTask.class);
	
	/**
	 * Both values are fixed at construction and passed on unchanged; this task does no hashing of
	 * its own.
	 */
	private String _userId;
	private String _passwordDigest;
	
	public AuthenticateUserTask(String userId, String passwordDigest)
	{
		_userId = userId;
		_passwordDigest = passwordDigest;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>UserExistsTask");
		// A failed match comes back as false in the result object rather than as an exception from
		// this task, so callers must read the result.
		boolean exists = UserStorageManager.getInstance().doesUserExist(_userId, _passwordDigest, request.getStorageContext());
		
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(new Boolean(exists));
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<UserExistsTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
	}
}

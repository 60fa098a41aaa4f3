/*
 * Loads a single TeamsUser by its string user id through UserStorageManager and returns it as the
 * task result. validateRequestAndParameters requires the id to be non-null, and executeTask passes
 * the request's storage context to the lookup.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the User in Teams by user id
 * 
 * 
 */
public class RetrieveUserByUserIdTask extends TeamsTask<TeamsUser>
{
	private static final Log log = LogFactory.getLog(RetrieveUserByUserIdTask.class);
	/**
	 * The only input, set by the constructor and checked for null in validateRequestAndParameters.
	 */
	private String userId = null;

	public RetrieveUserByUserIdTask(String userId)
	{
		this.userId = userId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("userId", userId);
	}

	@Override
	protected TaskResult<TeamsUser> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		log.debug("Retrieving user. User id - " + userId);
		// The user is read in the request's storage context, and whatever getUserByUserId returns
		// becomes the result object without further checks.
		TeamsUser teamsUser = UserStorageManager.getInstance().getUserByUserId(userId,
				request.getStorageContext());
		TaskResult<TeamsUser> taskResult = new TaskResult<TeamsUser>();
		taskResult.setResultObject(teamsUser);
		log.trace("<<executeTask()");
		return taskResult;
	}
}

/*
 * Reads the tokens stored for one user through HightailStorageManager and returns them as the
 * result. Unlike AddOauthTokensTask, it neither reads nor fills the session cache. Validation
 * accepts only a non-null user id whose string form is non-empty.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.entity.HightailStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.lang.StringUtils;

/**
 * Reads a user's stored Hightail OAuth tokens; the result is null when the user has none.
 */
public class RetrieveOauthTokensByIdTask extends TeamsTask<HightailOauthTokens>
{
	private UserIdentifier _userId;

	public RetrieveOauthTokensByIdTask(UserIdentifier userId)
	{
		_userId = userId;
	}

	@Override
	protected TaskResult<HightailOauthTokens> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		TaskResult<HightailOauthTokens> result = new TaskResult<HightailOauthTokens>();
		// The lookup uses the storage context of the incoming request rather than one of its own.
		result.setResultObject(HightailStorageManager.getInstance().retrieveTokensById(_userId, request.getStorageContext()));
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("userId", _userId);
		// A non-null id can still have an empty string form; that case is rejected here, after the
		// null check above.
		assertParameter("userId", StringUtils.isNotEmpty(_userId.asString()), "User Id not defined");
	}
}

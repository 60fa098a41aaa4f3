/*
 * Loads the Shutterstock OAuth tokens stored for one user id through ShutterstockStorageManager,
 * using the request's storage context. The result is passed back unchanged, so callers must handle
 * a missing token set.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.UserIdentifier;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.entity.ShutterstockStorageManager;

import org.apache.commons.lang.StringUtils;

/**
 * Gets all the tokens for the particular userId, if valid.
 * May return null if no tokens exist for the userId
 */
public class RetrieveOauthTokensByIdTask extends
		TeamsTask<ShutterstockOauthTokens> {

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	private UserIdentifier _userId = null;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	
	public RetrieveOauthTokensByIdTask(UserIdentifier userId) {
		_userId = userId;
	}
	
	@Override
	protected TaskResult<ShutterstockOauthTokens> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult<ShutterstockOauthTokens> taskResult =
				new TaskResult<ShutterstockOauthTokens>();
		
		// The lookup is keyed by the id given to the constructor, not by the session's user.
		ShutterstockOauthTokens tokens = 
				ShutterstockStorageManager.getInstance().
				retrieveTokensById(_userId, request.getStorageContext());
		taskResult.setResultObject(tokens);
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(
		TaskRequest request, SecuritySession session)
		throws BaseTeamsException {
		
		// Both checks are needed: a null id fails the first, and an id whose string form is null
		// or empty fails the second.
		assertParameterNotNull("userId", _userId);
		assertParameter("userId", StringUtils.isNotEmpty(_userId.asString()),
			"User Id not defined");
	}
}

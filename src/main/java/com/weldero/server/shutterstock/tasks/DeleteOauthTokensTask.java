/*
 * Removes a user's stored Shutterstock tokens, then drops the cached tokens held for the current
 * security session.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.UserIdentifier;
import com.weldero.server.shutterstock.entity.ShutterstockStorageManager;

import org.apache.commons.lang.StringUtils;

public class DeleteOauthTokensTask extends TeamsTask<Void> {
	private UserIdentifier _userId;
	
	public DeleteOauthTokensTask(UserIdentifier userId) {
		_userId = userId;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult<Void> taskResult = new TaskResult<Void>();
		ShutterstockStorageManager.getInstance().deleteTokens(_userId, request.getStorageContext());		
		// The cache entry is keyed by the calling session's id, so cached copies held for other
		// sessions of the same user are not touched. It is removed only if the database delete did
		// not throw.
		CacheManager.getInstance().removeCachedObject("SHUTTERSTOCK_OAUTH_TOKENS", String.valueOf(session.getId()));
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("userId", _userId);
		assertParameter("userId", StringUtils.isNotEmpty(_userId.asString()), "User Id not defined");
	}
}

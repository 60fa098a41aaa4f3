/*
 * Saves a user's Shutterstock tokens through the storage manager, then caches the plain token
 * object under the current security session id. Because caching follows the save, the cache is
 * filled only when the save did not throw. The result carries the user identifier returned by the
 * store.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;
import com.weldero.server.shutterstock.entity.ShutterstockStorageManager;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Task to add new shutterstock tokens to the system.
 * 
 *
 */
public class AddShutterstockTokensTask extends TeamsTask<TeamsIdentifier> {
	private ShutterstockOauthTokens _tokens = null;
	
	public AddShutterstockTokensTask(ShutterstockOauthTokens tokens) {
		_tokens = tokens;
	}
	
	@Override
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		StorageContext storageContext = request.getStorageContext();
		TeamsIdentifier teamsIdentifier = ShutterstockStorageManager.getInstance().addTokens(_tokens, storageContext);
				
		TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
		taskResult.setResultObject(teamsIdentifier);
		
		// The cache key is the security session id, not the user id, so only the session that ran
		// this task sees the cached tokens.
		CacheManager.getInstance().setCachedObject("SHUTTERSTOCK_OAUTH_TOKENS", String.valueOf(securitySession.getId()), _tokens);
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("ShutterstockOauthTokens", _tokens);
		assertParameterNotNull("ShutterstockOauthTokens.userId", _tokens.getUserId());
		assertParameter("ShutterstockOauthTokens.userId", StringUtils.isNotEmpty(_tokens.getUserId().asString()), "User Id not defined");
		assertParameter("ShutterstockOauthTokens.accessToken", StringUtils.isNotEmpty(_tokens.getAccessToken()), "Access Token not defined");
	}
}

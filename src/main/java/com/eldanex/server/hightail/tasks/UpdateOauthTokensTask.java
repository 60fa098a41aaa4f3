/*
 * Saves a new set of Hightail OAuth tokens in two places. It first writes them to the database
 * through HightailStorageManager. It then caches the same object under HIGHTAIL_OAUTH_TOKENS,
 * keyed by the security session id as a string. validateRequestAndParameters requires the tokens,
 * a user id with a non-empty string form, an access token and a refresh token.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.entity.HightailStorageManager;

import org.apache.commons.lang.StringUtils;

public class UpdateOauthTokensTask extends TeamsTask<Void>{
	
	private HightailOauthTokens _tokens = null;

	public UpdateOauthTokensTask(HightailOauthTokens tokens) {
		this._tokens=tokens;
	}

	/**
	 * The database write runs first, so if it throws, the cache still holds the previous tokens.
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		//Write the new tokens to the database
		HightailStorageManager.getInstance().updateTokens(_tokens, request.getStorageContext());
						
		//Update the tokens in the cache
		CacheManager.getInstance().setCachedObject("HIGHTAIL_OAUTH_TOKENS", 
				String.valueOf(securitySession.getId()), _tokens);
		
		return new TaskResult<Void>();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("HightailOauthTokens",_tokens);
		// The null check must come before the next line, which calls asString on the user id.
		assertParameterNotNull("HightailOauthTokens.userId",_tokens.getUserId());
		assertParameter("HightailOauthTokens.userId",StringUtils.isNotEmpty(_tokens.getUserId().asString()), "User Id not defined");
		assertParameter("HightailOauthTokens.accessToken",StringUtils.isNotEmpty(_tokens.getAccessToken()), "Access Token not defined");
		assertParameter("HightailOauthTokens.refreshToken",StringUtils.isNotEmpty(_tokens.getRefreshToken()), "Refresh Token not defined");
	}
	

}

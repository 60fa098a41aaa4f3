/*
 * Saves a user's tokens through HightailStorageManager, returns the identifier that call gives
 * back, and then puts the same object in the "HIGHTAIL_OAUTH_TOKENS" cache region under the
 * security session's id. Validation requires the tokens, a non-empty user id and a non-empty
 * access token. The refresh token and the expiry date may be absent.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.entity.HightailStorageManager;

import org.apache.commons.lang.StringUtils;

/**
 * Stores a user's new OAuth tokens, first in the database and then in the per-session cache.
 */
public class AddOauthTokensTask extends TeamsTask<TeamsIdentifier>
{
	private HightailOauthTokens _tokens = null;

	public AddOauthTokensTask(HightailOauthTokens tokens)
	{
		this._tokens = tokens;
	}

	@Override
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
		TaskResult<TeamsIdentifier> result = new TaskResult<TeamsIdentifier>();
		// The storage write comes first, so if addTokens throws, the cache line is never reached
		// and the cache cannot hold tokens that were not stored.
		result.setResultObject(HightailStorageManager.getInstance().addTokens(_tokens, request.getStorageContext()));
		// The key is the session id, not the user id, so another session of the same user does not
		// see this entry.
		CacheManager.getInstance().setCachedObject("HIGHTAIL_OAUTH_TOKENS", String.valueOf(securitySession.getId()), _tokens);
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// These checks run in this order because each later line calls a method on the value the
		// line before it checked (the tokens, then getUserId()).
		assertParameterNotNull("HightailOauthTokens", _tokens);
		assertParameterNotNull("HightailOauthTokens.userId", _tokens.getUserId());
		assertParameter("HightailOauthTokens.userId", StringUtils.isNotEmpty(_tokens.getUserId().asString()), "User Id not defined");
		assertParameter("HightailOauthTokens.accessToken", StringUtils.isNotEmpty(_tokens.getAccessToken()), "Access Token not defined");
	}
}

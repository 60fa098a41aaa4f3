/*
 * Removes a user's Hightail OAuth tokens from persistent storage and then evicts the current
 * session's cached copy, so that later token lookups for this session find nothing in the cache.
 */
package com.eldanex.server.hightail.tasks;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.entity.HightailStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.lang.StringUtils;

public class DeleteOauthTokensTask extends TeamsTask<Void>
{
    private UserIdentifier _userId;

    public DeleteOauthTokensTask(UserIdentifier userId)
    {
        _userId = userId;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        TaskResult<Void> taskResult = new TaskResult<Void>();
        
        HightailStorageManager.getInstance().deleteTokens(_userId, request.getStorageContext());
        // The cache entry is keyed by the session id, not the user id, so only this session's
        // cached tokens are evicted.
        CacheManager.getInstance().removeCachedObject("HIGHTAIL_OAUTH_TOKENS", String.valueOf(session.getId()));
    
        return taskResult;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        assertParameterNotNull("userId", _userId);
        // Rejects an identifier whose string form is null or empty; the preceding check covers a
        // null identifier.
        assertParameter("userId", StringUtils.isNotEmpty(_userId.asString()), "User Id not defined");
    }
}

/*
 * Removes a logged-out session's persisted client session and its cached data, both keyed by the
 * session id. The storage removal runs first, so if it throws, the session's cache category is
 * left in place. LogoutTask runs this for immediate logout; the two-argument constructor sets
 * ignoreError to false.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cleanup after a logout.
 */
public class LogoutCleanupTask extends TeamsTask
{
    // logging variables
    private static final Log log = LogFactory.getLog(LogoutCleanupTask.class);

    /**
     * Used for the storage removal and, as decimal text, as the cache category name, e.g. 42
     * becomes "42".
     */
    private int _sessionId;
    private String _userId = null;
    /**
     * Passed unchanged to removeClientSession, which decides how it affects failures there.
     */
    private boolean _ignoreError = false;

    public LogoutCleanupTask(int sessionId, String userId,
                             boolean ignoreError)
    {
        _sessionId = sessionId;
        _userId = userId;
        _ignoreError = ignoreError;
    }

    public LogoutCleanupTask(int sessionId, String userId)
    {
        _sessionId = sessionId;
        _userId = userId;
        _ignoreError = false;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest,
     *      SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>LogoutCleanupTask");

        // Remove the client sessions
        SecuritySessionStorageManager.getInstance().removeClientSession(request.getStorageContext(),
                _sessionId, _userId, _ignoreError);

        // remove the cached data of the session
        CacheManager.getInstance().removeCachedCategory(String.valueOf(_sessionId));

        // Result code 0 is set only after both removals return without throwing.
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<LogoutCleanupTask");
        return taskResult;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

}

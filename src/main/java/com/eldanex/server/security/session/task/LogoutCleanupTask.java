/*
 * Cleans up one ended session, in three steps. It removes the client session from storage,
 * honouring the caller's ignore-error flag. It then removes any proxy session cached for that
 * session under the key ReviewJob_ProxySession. Last, it drops the whole cache category named by
 * the session id. LogoutTask runs it directly for an immediate logout.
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

public class LogoutCleanupTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LogoutCleanupTask.class);
    private int     _sessionId;
    private String  _userId = null;
    private boolean _ignoreError = false;

    
    public LogoutCleanupTask(int sessionId, String userId, boolean ignoreError)
    {
        _sessionId = sessionId;
        _userId = userId;
        _ignoreError = ignoreError;
    }
    
    /**
     * Without the flag, storage errors are not ignored.
     */
    public LogoutCleanupTask(int sessionId, String userId)
    {
        _sessionId = sessionId;
        _userId = userId;
        _ignoreError = false;
        
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }
    

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>LogoutCleanupTask");

        SecuritySessionStorageManager.getInstance().removeClientSession(request.getStorageContext(),
            _sessionId, _userId, _ignoreError);
        
        // Also remove the review job proxy session cached for this session, if any
        SecuritySession proxySession = (SecuritySession) CacheManager.getInstance().getCachedObject(String.valueOf(_sessionId), "ReviewJob_ProxySession");
        if(proxySession!=null){
        	// Errors while removing the proxy session are always ignored, whatever _ignoreError
        	// says.
        	SecuritySessionStorageManager.getInstance().removeClientSession(request.getStorageContext(),proxySession.getId(), proxySession.getUserId().asString(), true);
        }
        
        CacheManager.getInstance().removeCachedCategory(String.valueOf(_sessionId));

        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<LogoutCleanupTask");

        return taskResult;
    }
}

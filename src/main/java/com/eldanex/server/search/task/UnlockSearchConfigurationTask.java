/*
 * A server task that releases the lock on a search configuration, open only to system
 * administrators. validateRequestAndParameters rejects a null configuration id and any session
 * without administrator rights. executeTask then passes the id, the request's storage context and
 * the session to the singleton SearchEntityStorageManager and returns an empty TaskResult.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UnlockSearchConfigurationTask extends TeamsTask {
    /** Logger from common logging */
    private static final Log log = LogFactory.getLog(UnlockSearchConfigurationTask.class);

    /**
     * Id of the search configuration to unlock, set by the constructor or the setter.
     */
    private TeamsNumberIdentifier configId;

    public UnlockSearchConfigurationTask(TeamsNumberIdentifier configId) {
        setSearchConfigurationId(configId);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The id check runs before the session check, so a null id fails with
        // IllegalArgumentException even for a non-administrator.
        if (configId == null) {
            throw new IllegalArgumentException("Cannot unlock with null configId");
        }
        // Non-administrators get a BaseTeamsException carrying a message key, not an
        // IllegalArgumentException.
        if (!session.isSystemAdministrator()) {
            throw new BaseTeamsException("message.error.search.not.system.admin",
                    "this method restricted to system administrators");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        // Empty result; the caller learns of success only because no exception is thrown.
        TaskResult taskResult = new TaskResult();

        storageManager.unlockSearchConfiguration(configId, context, session);

        return taskResult;
    }

    // Setter methods
    public void setSearchConfigurationId(TeamsNumberIdentifier configId) {
        this.configId = configId;
    }

}

/*
 * A server task that releases the lock on one saved search, named by the number identifier given
 * at construction or through the setter. validateRequestAndParameters only rejects a null id, and
 * executeTask hands the id, the request's storage context and the session to the shared
 * SearchEntityStorageManager.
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

public final class UnlockSavedSearchTask extends TeamsTask {
    /** Logger from common logging */
    private static final Log log = LogFactory.getLog(UnlockSavedSearchTask.class);

    /**
     * Id of the saved search to unlock; a null here is allowed until validation, which rejects it.
     */
    private TeamsNumberIdentifier searchId;

    public UnlockSavedSearchTask(TeamsNumberIdentifier searchId) {
        setSavedSearchId(searchId);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Unlike the search configuration unlock, no system administrator check is made at this
        // level.
        if (searchId == null) {
            throw new IllegalArgumentException("Cannot unlock with null searchId");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        // The result carries no result object; success shows only as a return without an
        // exception.
        TaskResult taskResult = new TaskResult();

        storageManager.unlockSearch(searchId, context, session);

        return taskResult;
    }

    // Setter methods
    public void setSavedSearchId(TeamsNumberIdentifier searchId) {
        // Can replace the id given to the constructor; a null set here is caught only at
        // validation.
        this.searchId = searchId;
    }

}

/*
 * Locks one saved search by id through SearchEntityStorageManager.lockSearch, using the request's
 * storage context and the caller's session. Unlike the facet and search configuration lock tasks,
 * its validation checks only that the id is present and makes no administrator check.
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

/**
 * Locks a saved Search given the searchId.
 *
 *
 */
public final class LockSavedSearchTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(LockSavedSearchTask.class);

    //Instance Members
    private TeamsNumberIdentifier searchId;

    public LockSavedSearchTask(TeamsNumberIdentifier searchId) {
		// The constructor stores the id through the public setter.
		this.setSavedSearchId(searchId);
	}

	/**
	 * No administrator or session check is made here; the session is passed on to lockSearch
	 * unchecked.
	 */
	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession) {
        //* * Validate required request parameters * *
        if (searchId == null) {
            // A missing id fails with IllegalArgumentException before any storage call.
            throw new IllegalArgumentException("Cannot lock with null searchId");
        }
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        log.trace(">>executeTask()");

        //* * * retrieve the information from the request * * *
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        // The lock runs against the storage context the request carries.
        StorageContext storageContext = request.getStorageContext();

        // Create task result
        TaskResult taskResult = new TaskResult();

        // * * * Do the Lock * * *
        storageManager.lockSearch(searchId, storageContext, securitySession);

        // A new TaskResult with nothing set on it is returned once lockSearch completes.
        return taskResult;
    }

	/**
	 * The id can be replaced after construction; validation and execution read the current value.
	 */
	public void setSavedSearchId(TeamsNumberIdentifier id) {
		this.searchId = id;
	}
}

/*
 * Locks one search configuration, chosen by id, for system administrators only.
 * validateRequestAndParameters rejects a null id and sessions without the administrator flag.
 * executeTask calls lockSearchConfiguration on the storage manager from getInstance with the id,
 * the request's storage context and the session, and returns an empty TaskResult.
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
 * Locks a Search Configuration given the configuration id.
 *
 *
 */
public final class LockSearchConfigurationTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(LockSearchConfigurationTask.class);

    // * * * Instance Members * * *
    private TeamsNumberIdentifier configId;

    public LockSearchConfigurationTask(TeamsNumberIdentifier configId) {
		// The constructor goes through the public setter to store the id.
		this.setSearchConfigurationId(configId);
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        // * * Validate required request parameters * *
        if (configId == null) {
            // A null id fails as IllegalArgumentException, separate from the BaseTeamsException
            // used for the permission check.
            throw new IllegalArgumentException("Cannot lock with null configId");
        }
        // The session is dereferenced without a null check, so a null session gives a
        // NullPointerException instead of the administrator error.
        if (!securitySession.isSystemAdministrator()) {
        	throw new BaseTeamsException("message.error.search.not.system.admin",
        			"this method restricted to system administrators");
        }
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        log.trace(">>executeTask()");

        // * * * retrieve the information from the request * * *
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        // The storage context comes from the request rather than being created by this task.
        StorageContext storageContext = request.getStorageContext();

        // Create task result
        TaskResult taskResult = new TaskResult();

        // * * * Do the Lock * * *
        storageManager.lockSearchConfiguration(configId, storageContext, securitySession);

        // The returned result holds no object; completion without an exception is the only success
        // signal.
        return taskResult;
    }

	/**
	 * Replaces the id after construction; whichever value is set when the task runs is the one
	 * locked.
	 */
	public void setSearchConfigurationId(TeamsNumberIdentifier configId) {
		this.configId = configId;
	}
}

/*
 * Locks one facet configuration, chosen by id, for system administrators only.
 * validateRequestAndParameters rejects a null id and any non-administrator session. executeTask
 * passes the id, the request's storage context and the session to the storage manager from
 * getInstance, then returns an empty TaskResult.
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
 * Locks a Facet Configuration given the configuration id.
 *
 *
 */
public final class LockFacetConfigurationTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(LockFacetConfigurationTask.class);

    // * * * Instance Members * * *
    private TeamsNumberIdentifier configId;

    public LockFacetConfigurationTask(TeamsNumberIdentifier configId) {
		// The constructor routes through the public setter, so both paths store the id the same
		// way.
		this.setFacetConfigurationId(configId);
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        // * * Validate required request parameters * *
        if (configId == null) {
            // A null id is reported as an IllegalArgumentException, not as a BaseTeamsException.
            throw new IllegalArgumentException("Cannot lock with null configId");
        }
        // The session is used without a null check, so a null session ends in a
        // NullPointerException rather than the administrator error.
        if (!securitySession.isSystemAdministrator()) {
        	throw new BaseTeamsException("message.error.facetconfig.not.system.admin",
        			"this method restricted to system administrators");
        }
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        log.trace(">>executeTask()");

        // * * * retrieve the information from the request * * *
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        // The lock uses the storage context carried by the request, not one created here.
        StorageContext storageContext = request.getStorageContext();

        // Create task result
        TaskResult taskResult = new TaskResult();

        // * * * Do the Lock * * *
        storageManager.lockFacetConfiguration(configId, storageContext, securitySession);

        // No result object is set, so success shows only as a normal return.
        return taskResult;
    }

	/**
	 * Allows the id to be replaced after construction; validation reads whatever value is set at
	 * that time.
	 */
	public void setFacetConfigurationId(TeamsNumberIdentifier configId) {
		this.configId = configId;
	}
}

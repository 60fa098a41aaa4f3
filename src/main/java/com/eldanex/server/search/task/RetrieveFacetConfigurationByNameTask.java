/*
 * Fetches one facet configuration by name and returns it as the task's result object.
 * validateRequestAndParameters requires a non-null name and session. executeTask passes the name,
 * the request's storage context and the session to retrieveFacetConfigurationByName on the storage
 * manager from getInstance, and places the answer in a new TaskResult.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a Facet Configuration by Name
 *
 *
 */
public final class RetrieveFacetConfigurationByNameTask extends TeamsTask<FacetConfiguration> {
    private static final Log log = LogFactory.getLog(RetrieveFacetConfigurationByNameTask.class);

    // * * * Instance Members * * *
    private String name;

    public RetrieveFacetConfigurationByNameTask(String name) {
		// The constructor stores the name through the public setter.
		this.setFacetConfigurationName(name);
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {

        // * * Validate required request parameters * *
        if (name == null) {
            // Only null is rejected; an empty or blank name passes on to the storage lookup.
            throw new IllegalArgumentException("Cannot retrieve facet configuration with a null facetConfigurationId.");
        }
        if (securitySession == null) {
            // A null session is refused here, before it could reach the storage manager.
            throw new IllegalArgumentException("Cannot retrieve facet configuration with a null SecuritySession.");
        }
    }

    @Override
    protected TaskResult<FacetConfiguration> executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        log.trace(">>executeTask()");

        // * * * retrieve the information from the request * * *
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        // The storage context used for the lookup is the one attached to the request.
        StorageContext storageContext = request.getStorageContext();

        // Do the retrieval
        FacetConfiguration facetConfiguration = storageManager.retrieveFacetConfigurationByName(
        		name, storageContext, securitySession);

        // Create task result
        TaskResult<FacetConfiguration> taskResult = new TaskResult<FacetConfiguration>();
        // The value is set without a null check, so a null from the manager reaches the caller as
        // a null result object.
        taskResult.setResultObject(facetConfiguration);

        log.trace("<<executeTask()");

        return taskResult;
    }

	/**
	 * Lets the name be changed after construction; the value set when the task runs is the one
	 * searched for.
	 */
	public void setFacetConfigurationName(String facetConfigurationName) {
		this.name = facetConfigurationName;

	}

}

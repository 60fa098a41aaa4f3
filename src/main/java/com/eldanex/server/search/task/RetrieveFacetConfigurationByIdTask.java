/*
 * Fetches one facet configuration by its numeric id and returns it as the task's result object.
 * validateRequestAndParameters rejects a null id or a null session. executeTask asks the storage
 * manager from getInstance for the configuration, using the request's storage context and the
 * session, and wraps whatever comes back in a new TaskResult.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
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
 * Retrieves the Facet Configuration by the id.
 *
 *
 */
public final class RetrieveFacetConfigurationByIdTask extends TeamsTask<FacetConfiguration> {
    private static final Log log = LogFactory.getLog(RetrieveFacetConfigurationByIdTask.class);

    // * * * Instance Members * * *
    private TeamsNumberIdentifier searchConfigurationId;

    public RetrieveFacetConfigurationByIdTask(TeamsNumberIdentifier searchConfigurationId) {
		// The constructor stores the id through the public setter.
		this.setFacetConfigurationId(searchConfigurationId);
	}

	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {

        // * * Validate required request parameters * *
        if (searchConfigurationId == null) {
            // Both checks raise IllegalArgumentException, so bad input fails before any storage
            // lookup.
            throw new IllegalArgumentException("Cannot retrieve facet configuration with a null facetConfigurationId.");
        }
        if (securitySession == null) {
            throw new IllegalArgumentException("Cannot retrieve facet configuration with a null SecuritySession.");
        }
    }

    @Override
    protected TaskResult<FacetConfiguration> executeTask(TaskRequest request, SecuritySession securitySession)
    throws BaseTeamsException {
        log.trace(">>executeTask()");

        // * * * retrieve the information from the request * * *
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        // The lookup uses the storage context carried by the request.
        StorageContext storageContext = request.getStorageContext();

        // Do the retrieval
        FacetConfiguration facetConfiguration = storageManager.retrieveFacetConfigurationById(
                searchConfigurationId, storageContext, securitySession);

        // Create task result
        TaskResult<FacetConfiguration> taskResult = new TaskResult<FacetConfiguration>();
        // The configuration is stored without a null check, so if the manager returns null the
        // caller receives a TaskResult whose result object is null.
        taskResult.setResultObject(facetConfiguration);

        log.trace("<<executeTask()");

        return taskResult;
    }

	/**
	 * Replaces the id after construction; validation and retrieval read the value current at that
	 * time.
	 */
	public void setFacetConfigurationId(TeamsNumberIdentifier searchConfigurationId) {
		this.searchConfigurationId = searchConfigurationId;
	}
}

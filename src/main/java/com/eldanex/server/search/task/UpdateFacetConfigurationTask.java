/*
 * A server task that saves changes to an existing facet configuration, and only for the user who
 * currently holds its lock. Validation requires a configuration with a non-blank name, trims that
 * name in place and then runs the inherited validateParameters. Execution asks
 * SearchEntityStorageManager who holds the lock, refuses unlocked configurations and those locked
 * by someone else, and refuses a name already in use through the inherited
 * checkFacetConfigurationNameExists. It then stores the update and returns the stored
 * configuration as the result object.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UpdateFacetConfigurationTask extends FacetConfigurationTask {
    /** Logger from common logging */
    private static final Log log = LogFactory.getLog(UpdateFacetConfigurationTask.class);

    /**
     * Configuration to update; executeTask reads its id to look up the lock, so it must carry one.
     */
    private FacetConfiguration _facetConfiguration;

    public UpdateFacetConfigurationTask(FacetConfiguration facetConfiguration) {
        setFacetConfiguration(facetConfiguration);
    }

    private void validateRequiredFields(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (_facetConfiguration == null) {
            throw new IllegalArgumentException("Cannot update a null facet configuration.");
        }
        if (_facetConfiguration.getName() == null) {
            throw new IllegalArgumentException("Facet configuration has no name");
        }
        // The trimmed name is written back, so the duplicate check and the stored record both see
        // it; for example "  Region " becomes "Region", while "   " becomes empty and is rejected
        // below.
        _facetConfiguration.setName(_facetConfiguration.getName().trim());
        if (_facetConfiguration.getName().length() == 0) {
            throw new IllegalArgumentException("Facet configuration has empty name");
        }
    }

    private void validateForbiddenFields() {}

    @Override
    public void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Order matters: validateParameters only runs once a non-null configuration with a
        // trimmed, non-empty name has been ensured.
        validateRequiredFields(request, session);
        validateParameters(_facetConfiguration, request, session);
        validateForbiddenFields();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult<FacetConfiguration> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        // The caller's id in string form is compared by exact string equality with the lock
        // holder's id.
        String currentUserId = session.getUserId().asString();
        String lockUserId = storageManager.getFacetLockUserId(context, _facetConfiguration.getId()
                .getTeamsNumberId());
        // A null lock holder means nobody has locked the configuration, so an update without first
        // taking the lock is refused.
        if (lockUserId == null) {
            throw new BaseTeamsException("message.error.facetconfig.is.not.locked",
                    "The Facet Configuration is not locked.");
        }
        if (!lockUserId.equals(currentUserId)) {
            // The map attaches the configuration id and the caller's id to the exception.
            Map data = new HashMap();
            data.put("Facet Configuration Id", _facetConfiguration.getId());
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException("message.error.facetconfig.is.locked.by.another.user",
                    "The Facet Configuration is locked by a different user.", data);
        }

        // check for valid name
        boolean configExists = checkFacetConfigurationNameExists(_facetConfiguration, context, session, storageManager);
        // Runs only after the lock checks pass, so a caller without the lock never reaches the
        // name lookup.
        if (configExists) {
            throw new BaseTeamsException("message.error.facetconfig.duplicate.name",
                    "facet configuration name already exists");
        }
        FacetConfiguration newConfiguration = storageManager.updateFacetConfiguration(_facetConfiguration, context,
                session);

        // A null from the storage manager is reported as the configuration not being found.
        if (newConfiguration == null) {
            throw new BaseTeamsException("message.error.facetconfig.name.not.found",
                    "facet configuration not found");
        }

        // return this task result
        TaskResult<FacetConfiguration> taskResult = new TaskResult<FacetConfiguration>();
        taskResult.getResultDetails().setResultObject(newConfiguration);

        log.trace("<<executeTask()");
        return taskResult;
    }

    // Setter methods
    public void setFacetConfiguration(FacetConfiguration facetConfiguration) {
        this._facetConfiguration = facetConfiguration;
    }
}

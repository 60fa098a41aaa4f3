package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create a facet configuration
 */
public final class CreateFacetConfigurationTask extends FacetConfigurationTask {

    private static final Log log = LogFactory.getLog(CreateFacetConfigurationTask.class);

    private FacetConfiguration _facetConfiguration;

    /**
     * Constructer for the task to create a new facet configuration
     * 
     * @param facetConfiguration
     *            The new facet configuration
     */
    public CreateFacetConfigurationTask(FacetConfiguration facetConfiguration) {
        setFacetConfiguration(facetConfiguration);
    }

    /**
     * Validation of required fields
     * 
     * @param request
     *            The task request
     * @param session
     *            The security session
     * @throws BaseTeamsException
     *             Session is not a system administrator
     */
    private void validateRequiredFields(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        if (_facetConfiguration == null) {
            throw new IllegalArgumentException(
                    "Cannot save a null facet configuration.");
        }
        if (_facetConfiguration.getName() == null) {
            throw new IllegalArgumentException(
                    "Facet configuration has no name");
        }

        _facetConfiguration.setName(_facetConfiguration.getName().trim());
        if (_facetConfiguration.getName().length() == 0) {
            throw new IllegalArgumentException(
                    "Facet configuration has empty name");
        }

        if (session == null) {
            throw new IllegalArgumentException(
                    "Cannot retrieve facet configurations with a null SecuritySession.");
        }

        if (!session.isSystemAdministrator()) {
            throw new BaseTeamsException(
                    "message.error.facetconfig.not.system.admin",
                    "this method restricted to system administrators");
        }

    }

    /**
     * Validation of forbidden fields
     * 
     * @throws IllegalArgumentException
     *             Facet configuration id is filled in
     */
    private void validateForbiddenFields() {
        if (_facetConfiguration.getId() != null) {
            throw new IllegalArgumentException(
                    "Cannot set facet configuration id on create");
        }
    }

    /**
     * Method called by execute to validate input parameters which are not
     * possible in the constructor.
     */
    @Override
    public void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        validateRequiredFields(request, session);

        validateParameters(_facetConfiguration, request, session);

        validateForbiddenFields();
    }

    /**
     * Implementation of
     * {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
     */
    @Override
    protected TaskResult<FacetConfiguration> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        SearchEntityStorageManager storageManager = SearchEntityStorageManager
                .getInstance();
        StorageContext context = request.getStorageContext();
        boolean configExists = this.checkFacetConfigurationNameExists(
                _facetConfiguration, context, session, storageManager);
        if (configExists) {
            throw new BaseTeamsException(
                    "message.error.facetconfig.duplicate.name",
                    "facet configuration name already exists");
        }

        FacetConfiguration newConfiguration = storageManager
                .createFacetConfiguration(_facetConfiguration, context,
                        session);
        if (newConfiguration == null) {
            throw new BaseTeamsException(
                    "message.error.facetconfig.name.not.found",
                    "facet configuration not found");
        }

        // set the new facet configuration into the TaskResult's details
        TaskResult<FacetConfiguration> taskResult = new TaskResult<FacetConfiguration>();
        taskResult.getResultDetails().setResultObject(newConfiguration);

        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * Setter for modified facet configuration
     * 
     * @param searchConfiguration
     *            The modified searchConfiguration
     */
    public void setFacetConfiguration(FacetConfiguration searchConfiguration) {
        this._facetConfiguration = searchConfiguration;
    }

}

package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to delete a facet configuration
 */
public final class DeleteFacetConfigurationTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(DeleteFacetConfigurationTask.class);

    private TeamsNumberIdentifier _configId;

    /**
     * Constructor for the task to delete a facet configuration
     * 
     * @param configId The id of the facet config to delete
     */
    public DeleteFacetConfigurationTask(TeamsNumberIdentifier configId) {
        setConfigId(configId);
    }

    /**
     * Method called by execute to validate input parameters which are not
     * possible in the constructor.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        if (_configId == null) {
            throw new IllegalArgumentException(
                    "Cannot delete facet configuration with null configId");
        }

        if (!session.isSystemAdministrator()) {
            throw new BaseTeamsException(
                    "message.error.facetconfig.not.system.admin",
                    "this method restricted to system administrators");
        }
    }

    /**
     * Implementation of
     * {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        SearchEntityStorageManager storageManager = SearchEntityStorageManager
                .getInstance();
        StorageContext context = request.getStorageContext();

        TaskResult taskResult = new TaskResult();

        // check if the facet configuration is locked by the current session
        String currentUserId = session.getUserId().asString();
        String lockUserId = storageManager.getFacetLockUserId(context, _configId
                .getTeamsNumberId());
        if (lockUserId == null) {
            throw new BaseTeamsException(
                    "message.error.facetconfig.is.not.locked",
                    "The Facet Configuration is not locked.");
        } else if (!lockUserId.equals(currentUserId)) {
            // if it is locked by a different user then Error,
            Map data = new HashMap();
            data.put("Facet Configuration Id", _configId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException(
                    "message.error.facetconfig.is.locked.by.another.user",
                    "The Facet Configuration is locked by a different user.",
                    data);
        }

        storageManager.deleteFacetConfiguration(_configId, context, session);

        return taskResult;
    }

    /**
     * Setter for the facet configuration id
     * 
     * @param configId The modified configId
     */
    public void setConfigId(TeamsNumberIdentifier configId) {
        this._configId = configId;
    }
}

/*
 * Sets the default property template of one container and reports whether storage changed at least
 * one row. executeTask passes the ids given to the constructor, together with the request's
 * storage context, to ContainerStorageManager.updateContainerDefaultPropertyTemplate, and wraps
 * the boolean outcome in a TaskResult.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update container record with the specified property template id 
 */
public class UpdateContainerPropertyTemplate extends TeamsTask<Boolean> {

    private TeamsIdentifier _containerId;
    private TeamsIdentifier _propertyTemplateId;
    private static final Log log = LogFactory.getLog(UpdateContainerPropertyTemplate.class);

    /**
     * Constructor
     * @param containerId the id of the container record to be updated 
     * @param propertyTemplateId the property template id
     */
    public UpdateContainerPropertyTemplate(TeamsIdentifier containerId,TeamsIdentifier propertyTemplateId){
        _containerId = containerId;
        _propertyTemplateId = propertyTemplateId;
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace("<< UpdateContainerPropertyTemplate");
        TaskResult<Boolean> result = new TaskResult<Boolean>();
        StorageContext context = request.getStorageContext();
        // Any exception from the storage call propagates, so the result object is set only when
        // the update call returned.
        Boolean containerPropertyTemplateUpdated = updateContainerPropertyTemplate(_containerId, _propertyTemplateId, context);
        result.setResultObject(containerPropertyTemplateUpdated);
        log.trace(">> UpdateContainerPropertyTemplate");
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the container id is checked; the property template id is passed on as given.
        assertParameterNotNull("container id", _containerId);
    }

    private Boolean updateContainerPropertyTemplate(TeamsIdentifier contId, TeamsIdentifier propTempId,StorageContext context) throws BaseTeamsException {
        int updatedRows = 0;
        updatedRows = ContainerStorageManager.getInstance().updateContainerDefaultPropertyTemplate(contId, propTempId, context);
        // Converts the updated-row count to a boolean: 1 or more rows gives true and 0 gives
        // false. For example, a count of 2 still yields true.
        return updatedRows>=1;
    }
}

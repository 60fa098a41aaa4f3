/*
 * Reads the model edit permission entities through MetadataEntityStorageManager with the request's
 * storage context and returns the permissions they hold as an array in a TaskResult. When the
 * storage call returns null or an empty list, the result is returned with no result object. No
 * parameters are validated.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.ModelEditPermission;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.ModelEditPermissionEntity;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrive permissions to edit the model
 *
 */
public class RetrieveMRDModelEditPermissionsTask extends TeamsTask<ModelEditPermission[]> {

    /**
     * The logger
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDModelEditPermissionsTask.class);

    @Override
    protected TaskResult<ModelEditPermission[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");
        // create the returning object
        TaskResult<ModelEditPermission[]> result = new TaskResult<ModelEditPermission[]>();

        // The full storage context is passed, so the storage manager decides how the read is
        // carried out.
        List<ModelEditPermissionEntity> modelEditPermissionEntities =
            MetadataEntityStorageManager.getInstance().retrieveModelEditPermissions(request.getStorageContext());

        // convet the entities to permissions
        if(modelEditPermissionEntities != null && modelEditPermissionEntities.size() > 0) {
            // Only a non-empty list reaches this point, so the array always has at least one slot.
            ModelEditPermission[] modelEditPermissions = new ModelEditPermission[modelEditPermissionEntities.size()];

            // i tracks the next free slot; after three entities it equals 3, the array length.
            int i = 0;
            for(ModelEditPermissionEntity modelEditPermissionEntity : modelEditPermissionEntities) {
                // Each slot holds the value from getModelEditPermission, in list iteration order.
                modelEditPermissions[i++] = modelEditPermissionEntity.getModelEditPermission();
            }

            // set the result object
            result.setResultObject(modelEditPermissions);
        }

        log.trace("<<executeTask()");
        // return the result
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // no parameters to validate
    }
}

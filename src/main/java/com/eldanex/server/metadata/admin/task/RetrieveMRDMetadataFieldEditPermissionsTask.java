/*
 * Loads every metadata field edit permission entity through MetadataEntityStorageManager, using
 * the request's full storage context, and returns the permission each entity carries as an array
 * in a TaskResult. When nothing comes back, the result is returned with no result object.
 * Validation accepts every request.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataFieldEditPermission;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEditPermissionEntity;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will retrive all Metadata Field Edit Permissions in the MRD store
 *
 */
public class RetrieveMRDMetadataFieldEditPermissionsTask extends TeamsTask<MetadataFieldEditPermission[]> {

    /**
     * The logger
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDMetadataFieldEditPermissionsTask.class); 

    @Override
    protected TaskResult<MetadataFieldEditPermission[]> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {

        log.trace(">>executeTask()"); 

        // create the returning object
        TaskResult<MetadataFieldEditPermission[]> result = new TaskResult<MetadataFieldEditPermission[]>();

        // The whole storage context is passed, not just a JDBC connection, so the storage manager
        // chooses how to read.
        List<MetadataFieldEditPermissionEntity> metadataFieldEditPermissionEntities =
            MetadataEntityStorageManager.getInstance().retrieveMetadataFieldEditPermissions(request.getStorageContext());

        // convet the entities to metadata field edit permissions
        if(metadataFieldEditPermissionEntities != null && metadataFieldEditPermissionEntities.size() > 0) {
            // This branch runs only for a non-null, non-empty list; otherwise the caller gets a
            // result whose result object was never set, not an empty array.
            MetadataFieldEditPermission[] metadataFieldEditPermissions = new MetadataFieldEditPermission[metadataFieldEditPermissionEntities.size()];

            // i advances once per entity, so array order follows the list's iteration order; for
            // three entities it ends at 3, the array length.
            int i = 0;
            for(MetadataFieldEditPermissionEntity metadataFieldEditPermissionEntity : metadataFieldEditPermissionEntities) {
                // The array holds whatever getMetadataFieldEditPermission returns for each entity,
                // with no conversion here.
                metadataFieldEditPermissions[i++] = metadataFieldEditPermissionEntity.getMetadataFieldEditPermission();
            }

            // set the result object
            result.setResultObject(metadataFieldEditPermissions);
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

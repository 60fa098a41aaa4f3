/*
 * Loads every meta table edit permission entity through MetadataEntityStorageManager, using the
 * request's storage context, and returns the permissions they carry as an array in a TaskResult. A
 * null or empty list leaves the result object unset. Validation accepts every request because the
 * task has no parameters.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetaTableEditPermission;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetaTableEditPermissionEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will retrive all Metadata Table Edit Permissions in the MRD store
 *
 */
public class RetrieveMRDMetadataTableEditPermissionsTask extends TeamsTask<MetaTableEditPermission[]> {

    /**
     * The logger
     */
    private static final Log log = LogFactory.getLog(RetrieveMRDMetadataTableEditPermissionsTask.class); 

    @Override
    protected TaskResult<MetaTableEditPermission[]> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {

        log.trace(">>executeTask()");
        
        // create the returning object
        TaskResult<MetaTableEditPermission[]> result = new TaskResult<MetaTableEditPermission[]>();

        // The storage manager receives the entire storage context from the request rather than a
        // raw JDBC connection.
        List<MetaTableEditPermissionEntity> metaTableEditPermissionEntities =
            MetadataEntityStorageManager.getInstance().retrieveMetaTableEditPermissions(request.getStorageContext());

        // convet the entities to metadata table edit permissions
        if(metaTableEditPermissionEntities != null && metaTableEditPermissionEntities.size() > 0) {
            // Reached only when at least one entity exists; callers must handle an unset result
            // object for the empty case, since no empty array is produced.
            MetaTableEditPermission[] metaTableEditPermissions = new MetaTableEditPermission[metaTableEditPermissionEntities.size()];

            // The manual index keeps array slots aligned with the list's iteration order; two
            // entities fill slots 0 and 1.
            int i = 0;
            for(MetaTableEditPermissionEntity metaTableEditPermissionEntity : metaTableEditPermissionEntities) {
                // Each slot takes the value returned by getMetaTableEditPermission, without
                // further mapping.
                metaTableEditPermissions[i++] = metaTableEditPermissionEntity.getMetaTableEditPermission();
            }
            
            // set the result object
            result.setResultObject(metaTableEditPermissions);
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

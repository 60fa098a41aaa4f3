/*
 * Loads every metadata field entity, removes those the session may not access, and returns the
 * remaining fields in a HashMap keyed by field id. The storage manager supplies the entities, and
 * the shared MetadataTaskUtils filter applies the security check. A warning is logged when the
 * filter removed entities or returned null. The task takes no parameters, so its validation step
 * does nothing.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load all available fields indexed by field id.
 *
 */
public final class RetrieveFieldMapTask extends TeamsTask<HashMap<TeamsIdentifier, MetadataField>>
{
    private static final Log log = LogFactory.getLog(RetrieveFieldMapTask.class);
    /**
     * A static reference to the utility singleton, shared by every instance of this task.
     */
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();

    public RetrieveFieldMapTask()
    {
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<HashMap<TeamsIdentifier, MetadataField>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        MetadataFieldEntity[] fields = MetadataEntityStorageManager.getInstance().retrieveAllFieldEntities(request.getStorageContext());

        // Field Security Check.        
        int noOfFields= 0;
        if(fields!= null)
        {
            // The count taken before filtering is compared with the count afterwards: for example,
            // 10 loaded and 8 kept logs the warning.
            noOfFields = fields.length;
            fields = metadataTaskUtils.filterEntities(fields, request, session);
            // A null result from the filter also counts as removal and logs the warning.
            if(fields== null|| (fields != null && noOfFields != fields.length))
            {
                log.warn("message.error.security.field.do-not-have-permissionUser does not have permission to some restricted fields ");
            }     
        }

        // Capacity equal to the field count with load factor 1 means the map holds all fields
        // without resizing. If the storage call or the filter returned null, an empty map is
        // returned.
        if (fields == null)
        {
            fields = new MetadataFieldEntity[0];
        }
        HashMap<TeamsIdentifier, MetadataField> fieldMap = new HashMap<TeamsIdentifier, MetadataField>(fields.length, 1);
        for (int i = 0; i < fields.length; i++)
        {
            // Key and value both come from getMetadataField(); if two entities share an id, the
            // later one replaces the earlier.
            fieldMap.put(fields[i].getMetadataField().getId(), fields[i].getMetadataField());            
        }

        TaskResult<HashMap<TeamsIdentifier, MetadataField>> result = new TaskResult<HashMap<TeamsIdentifier, MetadataField>>();
        result.setResultObject(fieldMap);

        log.trace("<<executeTask()");

        return result;
    }
}

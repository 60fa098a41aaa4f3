/*
 * Finds the metadata model entities mapped to a field group through MetadataEntityStorageManager
 * and returns their legacy ids as a list of Integers, wrapped by
 * MetadataAdminUtils.createTaskResult. Validation requires a non-null field group id.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataModelsByFieldGroupTask extends TeamsTask<List<Integer>> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMetadataModelsByFieldGroupTask.class);
    
    /**
     * Passed unchanged to the storage manager as the lookup key.
     */
    private String _fieldGroupId;

    public RetrieveMetadataModelsByFieldGroupTask(String fieldGroupId) {
        _fieldGroupId = fieldGroupId;
    }

    @Override
    protected TaskResult<List<Integer>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()"); 
        
        List<MetadataModelEntity> metadataModelList = MetadataEntityStorageManager.getInstance().retrieveModelFieldGroupMapEntities(_fieldGroupId, request.getStorageContext());
        
        // Stays null when no models map to the group, so createTaskResult receives null rather
        // than an empty list.
        List<Integer> legacyModelList = null;
        if (metadataModelList != null && metadataModelList.size() > 0) {
            // The list's initial capacity is set to the entity count, since each entity adds
            // exactly one id.
            legacyModelList = new ArrayList<Integer>(metadataModelList.size());
            for (MetadataModelEntity entity : metadataModelList) {
                // Ids follow the entities' list order; entities with legacy ids 7 and 12 produce
                // [7, 12].
                legacyModelList.add(Integer.valueOf(entity.getModel().getLegacyId()));
            }
        }

        log.trace("<<executeTask()"); 
                
        return MetadataAdminUtils.createTaskResult(legacyModelList);
    }

    /**
     * A null field group id is rejected by assertParameterNotNull, while an empty string passes
     * this check.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // validate the parameter is not null
        assertParameterNotNull("FieldGroupId", _fieldGroupId);
    }
}

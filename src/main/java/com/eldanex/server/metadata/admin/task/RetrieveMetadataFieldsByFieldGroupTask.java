/*
 * Groups the field ids of metadata category-field map entities by category id. The constructor
 * stores an id list, and validateRequestAndParameters rejects it when empty. executeTask fetches
 * the entities for those ids through the request's storage context and maps each category id to
 * its field ids, in the order returned.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.MetadataCategoryFieldMapEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataFieldsByFieldGroupTask extends TeamsTask<Map<String,List<String>>>
{
    private static final Log log = LogFactory.getLog(RetrieveMetadataFieldsByFieldGroupTask.class);
    /**
     * Stored by reference and not copied, so later changes to the caller's list are seen by this
     * task.
     */
    private List<String> _fieldGroupIds;

    /**
     * @param fieldGroupIds
     */
    public RetrieveMetadataFieldsByFieldGroupTask(List<String> fieldGroupIds)
    {
        _fieldGroupIds = fieldGroupIds;
    }

    @Override
    protected TaskResult<Map<String,List<String>>> executeTask(TaskRequest taskRequest,
            SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        List<MetadataCategoryFieldMapEntity> categoryFieldMapEntities = MetadataEntityStorageManager.getInstance()
                .retrieveCategoryFieldMapEntitiesByIds(taskRequest.getStorageContext(), _fieldGroupIds);
        
        // Example: entities (c1,f1), (c2,f3), (c1,f2) give {c1=[f1,f2], c2=[f3]}. A repeated pair
        // adds the same field id twice, and an empty entity list gives an empty map.
        Map<String,List<String>> categoryFieldGroupMap = new HashMap<String,List<String>>();
        // Holds only the list for a newly seen category; later entries for that category are
        // appended through the map lookup.
        List<String> fieldIds = null;
        for (MetadataCategoryFieldMapEntity entity:categoryFieldMapEntities)
        {
            if (!categoryFieldGroupMap.containsKey(entity.getCategoryId()))
            {
                fieldIds = new ArrayList<String>();
                fieldIds.add(entity.getFieldId());
                categoryFieldGroupMap.put(entity.getCategoryId(), fieldIds);
            }
            else
            {
                categoryFieldGroupMap.get(entity.getCategoryId()).add(entity.getFieldId());
            }
        }

        log.trace("<<executeTask()");
        return MetadataAdminUtils.createTaskResult(categoryFieldGroupMap);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException
    {
        // Only the constructor's id list is checked; the request and session are not.
        assertListNotEmpty("Asset Id List.", _fieldGroupIds);
    }
}

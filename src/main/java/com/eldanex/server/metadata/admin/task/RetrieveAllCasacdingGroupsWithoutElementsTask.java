/*
 * Loads every cascading group entity through the storage manager, passing false as the first
 * argument. It returns a map from a TeamsIdentifier built from each entity's id to that entity's
 * CascadingGroup, wrapped in a task result by MetadataAdminUtils.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to retrieve all cascading groups, keyed by their identifiers,
 * without loading their cascading elements.
 */
public class RetrieveAllCasacdingGroupsWithoutElementsTask extends TeamsTask<Map<TeamsIdentifier, CascadingGroup>>
{

    private static final Log log = LogFactory.getLog(RetrieveAllCasacdingGroupsWithoutElementsTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        //No validation performed
    }

    @Override
    protected TaskResult<Map<TeamsIdentifier, CascadingGroup>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>RetrieveAllCasacdingGroupsWithoutElementsTask");

        //Get existing cascading grouping structures
        ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
        Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupEntityMap = CascadingGroupEntityStorageManager
                .getInstance().retrieveAllCascadingGroups(false, resources);

        //Process the new list
        Map<TeamsIdentifier, CascadingGroup> cascadingGroupMap = new HashMap<TeamsIdentifier, CascadingGroup>(
                existingCascadingGroupEntityMap.size());
        // Only the values of the source map are read. Keys are rebuilt from entity.getId(), so if
        // two entities had equal ids, the later one would replace the earlier.
        for (CascadingGroupEntity entity : existingCascadingGroupEntityMap.values())
        {
            CascadingGroup group = entity.getGroup();
            cascadingGroupMap.put(new TeamsIdentifier(entity.getId()), group);
        }
        log.trace("<<<RetrieveAllCasacdingGroupsWithoutElementsTask");
        // The explicit type argument fixes the generic return type of createTaskResult to the map
        // type.
        return (MetadataAdminUtils.getInstance().<Map<TeamsIdentifier, CascadingGroup>> createTaskResult(cascadingGroupMap));
    }
}

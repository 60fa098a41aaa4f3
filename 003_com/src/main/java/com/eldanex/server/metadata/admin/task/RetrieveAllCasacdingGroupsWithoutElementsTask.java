package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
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
 * Retrieves all the metadata lookup cascading groups but the cascading
 * group elements are not hydrated.
 * <p/>
 * The Map that is returned is keyed on the cascading group id and has as its
 * value the CascadingGroup.
 */
public class RetrieveAllCasacdingGroupsWithoutElementsTask extends TeamsTask<Map<TeamsIdentifier, CascadingGroup>>
{

    private static final Log log = LogFactory.getLog(RetrieveAllCasacdingGroupsWithoutElementsTask.class);

    /**
     * No validation is performed.
     *
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    /**
     * Retrieves the cascading groups from the storage manager without their elements.
     *
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Map<TeamsIdentifier, CascadingGroup>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>RetrieveAllCasacdingGroupsWithoutElementsTask");

        // False requests the groups without their elements, which is what keeps this retrieval
        // light.
        Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupEntityMap =
                CascadingGroupEntityStorageManager.getInstance().retrieveAllCascadingGroups(false,
                        request.getStorageContext());

        // map of cascading group
        Map<TeamsIdentifier, CascadingGroup> cascadingGroupMap = new HashMap<TeamsIdentifier, CascadingGroup>(
                existingCascadingGroupEntityMap.size());
        CascadingGroupEntity entity;
        CascadingGroup group;

        // Only the values are used. The keys of the source map are discarded and rebuilt below.
        for (CascadingGroupEntity cascadingGroupEntity : existingCascadingGroupEntityMap.values())
        {
            entity = cascadingGroupEntity;

            group = entity.getGroup();

            // keyed on the cascading group id
            cascadingGroupMap.put(new TeamsIdentifier(entity.getId()), group);
        }

        log.trace("<<<RetrieveAllCasacdingGroupsWithoutElementsTask");

        // wrap the map in a task result
        return MetadataAdminUtils.getInstance().createTaskResult(cascadingGroupMap);
    }
}

/*
 * Removes the containment link types that let one container type hold each of the listed child
 * types, then returns the parent container type as read back afterwards. runTask loads every link
 * type stored for the parent and matches each one's child against the requested ids. A matched
 * link is deleted only when the storage manager reports it unused. validateRequestAndParameters
 * rejects a null parent id or a null child list.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainmentLinkTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.List;

public class RemovedAllowedChildrenTask extends SysadminOnlyTask<ContainerType> {
    private TeamsIdentifier parentId;
    /**
     * Child type ids whose links from parentId should go; an empty list matches nothing, so
     * nothing is deleted.
     */
    private List<TeamsIdentifier> childId;

    public RemovedAllowedChildrenTask(TeamsIdentifier parentId, List<TeamsIdentifier> childId) {
        this.parentId = parentId;
        this.childId = childId;
    }

    @Override
    protected TaskResult<ContainerType> runTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        ContainmentLinkTypeStorageManager containmentLinkTypeStorageManager = ContainmentLinkTypeStorageManager.getInstance();
        // The single parent id is wrapped in a list because the lookup takes a list of parent ids.
        List<ContainmentLinkTypeEntity> containmentLinkTypeEntityList = containmentLinkTypeStorageManager.getEntitiesByParentId(parentId.asTeamsIdList(), request.getStorageContext());
        for (ContainmentLinkTypeEntity containmentLinkTypeEntity : containmentLinkTypeEntityList) {
            // Each stored link is compared with every requested child id, so the work grows with
            // links times requested ids.
            for (TeamsIdentifier childId1 : childId) {
                if (containmentLinkTypeEntity.getChild().equalsId(childId1)) {
                    // A matched link that is still in use is kept, and no error is raised, so
                    // callers learn what remains only from the returned type.
                    if (containmentLinkTypeStorageManager.isContainmentUnused(containmentLinkTypeEntity.getId(), request.getStorageContext())) {
                        containmentLinkTypeStorageManager.delete(containmentLinkTypeEntity, request.getStorageContext());
                    }
                }
            }
        }

        // The parent is read again after the deletes, so the result shows the allowed children
        // that are left.
        ContainerType containerType = new GetContainerTypeTask(parentId.asString()).execute(request, session).getResultObject();
        return ContainerUtils.createTaskResult(containerType);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("parentId", parentId);
        super.assertParameterNotNull("childId", childId);
    }
}

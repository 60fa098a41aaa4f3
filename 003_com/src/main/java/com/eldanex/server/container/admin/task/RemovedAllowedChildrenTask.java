/*
 * Removes allowed-child links from one parent container type as a SysadminOnlyTask. runTask checks
 * every existing link under the parent against every requested child id. It deletes a link only
 * when the child matches and isContainmentUnused reports true, and skips links still in use
 * without an error. It then returns the parent reloaded through GetContainerTypeTask, so the
 * result reflects the deletions.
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
     * Child type ids to unlink; ids with no link under the parent are ignored.
     */
    private List<TeamsIdentifier> childId;

    public RemovedAllowedChildrenTask(TeamsIdentifier parentId,
	    List<TeamsIdentifier> childId) {
	this.parentId = parentId;
	this.childId = childId;
    }

    @Override
    protected TaskResult<ContainerType> runTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {

	ContainmentLinkTypeStorageManager instance = ContainmentLinkTypeStorageManager
		.getInstance();
	List<ContainmentLinkTypeEntity> children = instance.getEntitiesByParentId(parentId
		.asTeamsIdList(), request.getStorageContext());

	for (ContainmentLinkTypeEntity link : children) {
	    for (TeamsIdentifier id : childId) {
		// The usage check is made with the child id alone, not with the parent-child pair.
		if (link.getChild().equalsId(id)
			&& instance.isContainmentUnused(id, request.getStorageContext())) {
		    // Can be deleted. No instance links found.
		    instance.delete(link, request.getStorageContext());
		}
	    }
	}

	// Reloaded after the deletions, so the parent's child list shows only links that were kept.
	ContainerType result = (ContainerType) new GetContainerTypeTask(parentId.asString())
		.execute(request, session).getResultObject();

	return ContainerUtils.createTaskResult(result);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	super.assertParameterNotNull("parentId", parentId);
	// Only null is rejected; an empty list deletes nothing and just returns the reloaded parent.
	super.assertParameterNotNull("childId", childId);
    }
}

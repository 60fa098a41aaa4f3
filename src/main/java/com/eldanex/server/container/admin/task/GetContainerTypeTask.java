/*
 * Loads one container type by its id and fills in the relations the stored entity does not carry
 * itself. These are the parent and child type ids taken from containment links and, for types
 * restricted to user groups, the allowed user group ids. The constructor keeps the id as a string,
 * validateRequestAndParameters rejects a null one, and executeTask parses it into a
 * TeamsIdentifier. When no type matches the id, the returned result has no result object set, so
 * the task does not fail on an unknown id.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.entity.ContainmentLinkTypeEntity;
import com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This gets the container type information.
 */
public class GetContainerTypeTask extends TeamsTask<ContainerType> {
    /**
     * Raw id string given to the constructor; it is parsed into a TeamsIdentifier only when the
     * task runs.
     */
    private String _containerTypeId;

    private static Log log = LogFactory.getLog(GetContainerTypeTask.class);

    public GetContainerTypeTask(String containerId) {
	_containerTypeId = containerId;
    }

    @Override
    protected TaskResult<ContainerType> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {

	log.trace(">>Executing Task-" + GetContainerTypeTask.class.getSimpleName());

	TaskResult<ContainerType> result = new TaskResult<ContainerType>();
	TeamsIdentifier containerTypeId = new TeamsIdentifier(_containerTypeId);

	ContainerTypeEntity containerTypeEntity = null;

	containerTypeEntity = ContainerStorageManager.getInstance()
		.getContainerTypeById(containerTypeId, request.getStorageContext());

	// An unknown id skips all link and user group lookups, so callers get a result whose object
	// was never set.
	if (containerTypeEntity != null) {
	    ContainmentLinkTypeStorageManager instance = ContainmentLinkTypeStorageManager
		    .getInstance();
	    StorageContext context = request.getStorageContext();

	    // Get all possible parent types.
	    List<ContainmentLinkTypeEntity> parents = instance
		    .getEntitiesByChildId(containerTypeId.asTeamsIdList(), context);

	    ContainerType containerType = containerTypeEntity.getContainerType();

	    // Links where this type is the child name its parents. Collecting them through a set keeps
	    // one entry per parent, so two links to the same parent give one id, and the list order is
	    // not fixed.
	    Set<TeamsIdentifier> parentTypes = new HashSet<TeamsIdentifier>();
	    for (ContainmentLinkTypeEntity e : parents) {
		parentTypes.add(e.getParent());
	    }
	    containerType.setParentTypes(new ArrayList<TeamsIdentifier>(parentTypes));

	    // Get all allowable children.
	    List<ContainmentLinkTypeEntity> children = instance
		    .getEntitiesByParentId(containerTypeId.asTeamsIdList(), context);

	    // Same scheme in the other direction: links where this type is the parent supply its
	    // allowed child types, deduplicated through the set.
	    Set<TeamsIdentifier> childTypes = new HashSet<TeamsIdentifier>();
	    for (ContainmentLinkTypeEntity e : children) {
		childTypes.add(e.getChild());
	    }
	    containerType.setChildTypes(new ArrayList<TeamsIdentifier>(childTypes));

	    // Group ids are fetched and converted with ContainerUtils only for restricted types;
	    // otherwise the allowable user groups are left as the entity provided them.
	    if (containerType.isUserGroupsRestricted()) {
		// fetch list of current user groups by containerTypeId
		List<Long> currentUserGroupList = ContainerTypeStorageManager.getInstance()
			.getAllowableUserGroupForContainerType(containerType.getId(),
				request.getStorageContext());

		containerType
			.setAllowableUserGroups(ContainerUtils
				.convertToTeamsNumberIdentifierList(currentUserGroupList));

	    }

	    result.setResultObject(containerType);
	}
	log.trace("<<Executing Task-" + GetContainerTypeTask.class.getSimpleName());
	return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {

	super.assertParameterNotNull("Container Id", _containerTypeId);
    }

}

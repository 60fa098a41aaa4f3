/*
 * Loads several container types at once and returns them keyed by the string form of each type's
 * id. executeTask converts the id strings and fetches all type entities in one storage call. It
 * fills in allowable user groups for restricted types, then attaches parent and child type ids
 * from containment links using two batch queries that cover all requested ids. Validation requires
 * a non-empty list whose elements are strings. Ids with no stored type are absent from the
 * returned map.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This gets the container types for the container id's passed in.
 */
public class GetContainerTypesTask extends TeamsTask<Map<String, ContainerType>> {
    /**
     * Id strings as given; they are checked by validateRequestAndParameters before being converted
     * in executeTask.
     */
    private List<String> _containerTypeIds;
    private static final Log log = LogFactory
	    .getLog(GetContainerTypesTask.class);

    public GetContainerTypesTask(List<String> containerIds) {
	_containerTypeIds = containerIds;
    }

    @Override
    protected TaskResult<Map<String, ContainerType>> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	TaskResult<Map<String, ContainerType>> result = new TaskResult<Map<String, ContainerType>>();
	Map<String, ContainerType> containerTypes = null;
	List<TeamsIdentifier> containerTypeIds = null;

	containerTypeIds = getTeamsListForIds(_containerTypeIds);
	List<ContainerTypeEntity> containerTypeEntities = ContainerStorageManager
		.getInstance()
		.getContainerTypesByIds(containerTypeIds, request.getStorageContext());

	// Keyed by entity id so that containment links, which refer to types by TeamsIdentifier, can
	// be matched back to the loaded types.
	Map<TeamsIdentifier, ContainerType> map = new HashMap<TeamsIdentifier, ContainerType>();
	for (ContainerTypeEntity e : containerTypeEntities) {
	    ContainerType type = e.getContainerType();
	    if (type.isUserGroupsRestricted()) {
		// fetch list of current user groups by containerTypeId
		List<Long> currentUserGroupList = ContainerTypeStorageManager.getInstance()
			.getAllowableUserGroupForContainerType(
				e.getContainerType().getId(), request.getStorageContext());

		type
			.setAllowableUserGroups(ContainerUtils
				.convertToTeamsNumberIdentifierList(currentUserGroupList));

	    }
	    map.put(e.getId(), type);
	}
	
	ContainmentLinkTypeStorageManager instance = ContainmentLinkTypeStorageManager
		.getInstance();
	StorageContext context = request.getStorageContext();
	// Get parent types.
	List<ContainmentLinkTypeEntity> parents = instance
		.getEntitiesByChildId(containerTypeIds, context);
	// Each link whose child is one of the requested types adds its parent to that type's parent
	// list. Entries are appended without deduplication, so two links with the same parent add it
	// twice.
	for (ContainmentLinkTypeEntity e : parents) {
	    map.get(e.getChild()).getParentTypes().add(e.getParent());
	}
	// Get child types.
	List<ContainmentLinkTypeEntity> children = instance
		.getEntitiesByParentId(containerTypeIds, context);
	// Mirror of the loop above: links whose parent is a requested type add their child to that
	// type's child list.
	for (ContainmentLinkTypeEntity e : children) {
	    map.get(e.getParent()).getChildTypes().add(e.getChild());
	}
	// The returned map is keyed by getContainerType().getId().asString(), not by the
	// TeamsIdentifier keys used above.
	containerTypes = getContainerTypesFromEntities(containerTypeEntities);
	result.setResultObject(containerTypes);
	return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	super.assertListContainsType(_containerTypeIds, "Invalid type", "java.lang.String");
	super.assertListNotEmpty("Container Ids", _containerTypeIds);
    }

    /**
     * Converts each string into a TeamsIdentifier in list order; an empty input list gives an
     * empty list.
     */
    private List<TeamsIdentifier> getTeamsListForIds(List<String> ids)
	    throws BaseTeamsException {
	List<TeamsIdentifier> teamsIds = null;

	teamsIds = new ArrayList<TeamsIdentifier>();

	for (String s : ids) {
	    teamsIds.add(new TeamsIdentifier(s));
	}
	return teamsIds;
    }

    private Map<String, ContainerType> getContainerTypesFromEntities(
	    List<ContainerTypeEntity> entities) throws BaseTeamsException {
	Map<String, ContainerType> containerTypes = new HashMap<String, ContainerType>();

	// A null or empty entity list gives an empty map; if two entities share an id string, the
	// later one replaces the earlier.
	if (entities != null && !entities.isEmpty()) {
	    for (ContainerTypeEntity cte : entities) {
		containerTypes.put(cte.getContainerType().getId().asString(), cte
			.getContainerType());
	    }

	}
	return containerTypes;
    }
}

/*
 * Returns container types with their parent and child type ids filled in. It loads every type
 * entity and drops inactive types unless the request asks for them. For non-sysadmin users it can
 * also drop user-group-restricted types the user is not allowed to see. Kept types that are
 * restricted get their allowable user groups loaded. Containment links are then fetched in two
 * bulk queries, by child id and by parent id over the kept ids, and added to the kept types
 * through a map keyed by entity id.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.container.ContainerTypeRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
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
 * This task retrieves all types
 * 
 * 
 */
public class GetAllContainerTypesTask extends TeamsTask<List<ContainerType>> {
	/**
	 * Null means every option takes the value of a freshly constructed ContainerTypeRequest.
	 */
	private ContainerTypeRequest containerTypeRequest;
	private static final Log log = LogFactory.getLog(GetAllContainerTypesTask.class);

	public GetAllContainerTypesTask() {
		containerTypeRequest = null;
	}

	public GetAllContainerTypesTask(ContainerTypeRequest containerTypeRequest) {
		this.containerTypeRequest = containerTypeRequest;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<List<ContainerType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		List<ContainerTypeEntity> containerTypeEntities = ContainerTypeStorageManager.getInstance().getAllContainerTypes(context);
		Map<TeamsIdentifier, ContainerType> map = new HashMap<TeamsIdentifier, ContainerType>();
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		List<ContainerType> containerTypes = new ArrayList<ContainerType>(containerTypeEntities.size());
		List<TeamsIdentifier> allowableContainerTypesForUser = null;

		// The user's allowable type ids are fetched only when a request is given with the per-user
		// flag set; otherwise the list stays null.
		if (containerTypeRequest != null && containerTypeRequest.isLoadContainerTypesForGivenUserOnly())
		{
			allowableContainerTypesForUser = ContainerTypeStorageManager.getInstance().getAllowableContainerTypeIdForUser
						(session.getUserId().getTeamsId(),request.getStorageContext());
		}

		// Without a request, both flags come from a default ContainerTypeRequest. If that default
		// turns the per-user flag on, the list above was never fetched, so every restricted type
		// is dropped for a non-sysadmin.
		boolean loadInActiveTypes = this.containerTypeRequest != null ? this.containerTypeRequest.isLoadInactive() : new ContainerTypeRequest().isLoadInactive();
		boolean loadAllowableContainerTypesForUserOnly = this.containerTypeRequest != null ? this.containerTypeRequest
				.isLoadContainerTypesForGivenUserOnly() : new ContainerTypeRequest().isLoadContainerTypesForGivenUserOnly();

		for (ContainerTypeEntity e : containerTypeEntities) {
			boolean addType = true;
			if (e.getContainerType().isInactive() && !loadInActiveTypes) {// filter
																			// out
																			// inactives
				addType = false;
			}
			/*******************
			 * filter based on restriction based on user groups: criteria: -if
			 * user is sysadmin, ignore restrictions -if
			 * !loadAllowableContainerTypesForUserOnly, ignore restrictions if
			 * user not part of allowable user groups of container type, exclude
			 ******************************/
			if (addType && e.getContainerType().isUserGroupsRestricted() && !session.isSystemAdministrator()
					&& loadAllowableContainerTypesForUserOnly && (allowableContainerTypesForUser == null
					|| allowableContainerTypesForUser.size() == 0
					|| !allowableContainerTypesForUser.contains(e.getContainerType().getId()))) {
				// Example: for a non-sysadmin with the per-user flag on and allowed ids [A, B], a
				// restricted type C is dropped while a restricted type A is kept; a sysadmin keeps
				// both.
				addType = false;
			}

			if (addType) {
				
				ContainerType type = e.getContainerType();
				// Only restricted types need their group list; unrestricted ones are returned
				// without one being set here.
				if (type.isUserGroupsRestricted()){
					List<Long> currentUserGroupList=ContainerTypeStorageManager.getInstance().getAllowableUserGroupForContainerType(e.getContainerType().getId(), request.getStorageContext());
					type.setAllowableUserGroups(ContainerUtils.convertToTeamsNumberIdentifierList(currentUserGroupList));
				}
				
				// The map lets the link loops reach a kept type by id, and ids limits the link
				// queries to kept types.
				map.put(e.getId(), type);
				ids.add(e.getId());
				containerTypes.add(e.getContainerType());
			}
		}
		ContainmentLinkTypeStorageManager Instance = ContainmentLinkTypeStorageManager.getInstance();
		// Parent ids added here may name types dropped above, since only the child side is looked
		// up in the map.
		List<ContainmentLinkTypeEntity> parents = Instance.getEntitiesByChildId(ids, context);
		for (ContainmentLinkTypeEntity e : parents) {
			if (map.get(e.getChild()) != null) {
				map.get(e.getChild()).getParentTypes().add(e.getParent());
			}

		}

		// Likewise, child ids may name dropped types; only the parent side has to be a kept type.
		List<ContainmentLinkTypeEntity> children = Instance.getEntitiesByParentId(ids, context);

		for (ContainmentLinkTypeEntity e : children) {
			if (map.get(e.getParent()) != null) {
				map.get(e.getParent()).getChildTypes().add(e.getChild());
			}
		}

		// Types are returned in the order in which the storage manager listed their entities.
		return ContainerUtils.createTaskResult(containerTypes);
	}
}

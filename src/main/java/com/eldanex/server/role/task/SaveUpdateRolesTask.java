/*
 * Inserts or updates a list of roles for system administrators only. Stored roles are loaded into
 * a map keyed by Long id. Each incoming role is then matched to a stored entity or given a new
 * one, which receives its data through setRole. Roles without an id get sequential ids, starting
 * one above the highest stored id but never below 10000. New entities are saved first, existing
 * ones are updated, and the input list is returned with the ids that were assigned.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task that saves or updates the list of {@link Role}s as permitted. Generates
 * unique ids for the roles without ids.
 * 
 */
public class SaveUpdateRolesTask extends TeamsTask<List<Role>> {

	/**
	 * Caller's list; id-less roles in it receive their assigned ids during executeTask.
	 */
	private List<Role> roles;

	public SaveUpdateRolesTask(List<Role> roles) {
		this.roles = roles;
	}

	@Override
	protected TaskResult<List<Role>> executeTask(TaskRequest req,
			SecuritySession session) throws BaseTeamsException {
		if (!session.isSystemAdministrator()) {
			throw new BaseTeamsException(
					"message.error.security.user.group.no.edit.access",
					"User does not have permission to change roles: "
							+ session.getLoginName());
		}
		StorageContext context = req.getStorageContext();
		// get all existing roles
		RoleStorageManager smRoles = RoleStorageManager.getInstance();
		List<RoleEntity> newList = new ArrayList<RoleEntity>(roles.size() / 2);
		List<RoleEntity> existingList = new ArrayList<RoleEntity>(
				roles.size() / 2);

		Map<Long, RoleEntity> exisitingRoles = FETUtils
				.getExisitingRoles(smRoles, context);
		// get the number to start with
		long maxId = smRoles
				.getHighestId(context) + 1L;
		if (maxId < 10000L) {
			maxId = 10000L;
		}
		for (Role r : roles) {
			// if no id or no record with given id then create a new record
			RoleEntity next = null;
			if (r.getId() != null) {
				// A role whose id is not in storage becomes a new entity and keeps the id it was
				// given.
				next = exisitingRoles.get(r.getId());
				if (next != null) {
					existingList.add(next);
				}
			}
			if (next == null) {
				next = new RoleEntity();
				// generate unique Id if required
				if (r.getId() == null) {
					// The post-increment hands out the current value and advances the counter, so
					// ids are unique within one call.
					r.setId(maxId++);
				}
				newList.add(next);
			}
			// setRole runs on both new and existing entities, so stored roles are replaced by the
			// incoming data.
			next.setRole(r);
		}
		smRoles.saveNew(newList, context);
		smRoles.update(existingList, context);
		return ContainerUtils.createTaskResult(roles);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest req,
			SecuritySession session) throws BaseTeamsException {
		// The list itself is checked first, then each element, and a role without a name is
		// rejected.
		super.assertParameterNotNull("roles", roles);
		for (Role r : roles) {
			super.assertParameterNotNull("roles", r);
			if (r.getName() == null) {
				super.assertParameter("role", true,
						"role has to have a name");
			}
		}
	}
}

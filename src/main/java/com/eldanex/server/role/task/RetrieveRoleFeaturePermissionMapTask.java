/*
 * Builds, for every stored role, one enablement entry per stored feature, keyed by role id, and
 * refuses callers who are not system administrators. Features, feature-to-role mappings and roles
 * are each loaded once with retrieveAll. The mappings are then probed inside a nested
 * role-by-feature loop. The admin role is forced to all-enabled and the no-access role to
 * all-disabled, whatever the mappings say. Every other role is enabled for a feature only where a
 * matching mapping exists.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.role.entity.FETEntity;
import com.eldanex.server.role.entity.FETRoleMapping;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task to generate a map of role id to the list {@link RoleFeatureEnablement} for each role.
 * 
 */
public class RetrieveRoleFeaturePermissionMapTask extends
		TeamsTask<Map<RoleIdentifier, List<RoleFeatureEnablement>>> {

	/**
	 * With 3 roles and 4 features, the map holds 3 lists of 4 entries each, in the order
	 * retrieveAll returned the features; with no features, every role maps to an empty list.
	 */
	@Override
	protected TaskResult<Map<RoleIdentifier, List<RoleFeatureEnablement>>> executeTask(
			TaskRequest req, SecuritySession session)
			throws BaseTeamsException {
		// This check runs before any storage read, so a refused caller causes no lookups.
		if (!session.isSystemAdministrator()) {
			throw new BaseTeamsException(
					"message.error.security.user.group.no.edit.access",
					"User does not have permission to retrieve role list: "
							+ session.getLoginName());
		}
		StorageContext context = req.getStorageContext();
		// get all existing fets
		FETStorageManager smFET = FETStorageManager.getInstance();
		List<FETEntity> exisitingFETs = smFET
				.retrieveAll(context);
		// get all fet to role mappings
		FETRoleMappingStorageManager smFetRole = FETRoleMappingStorageManager
				.getInstance();
		// The mappings are copied into a HashSet so that each contains call in the inner loop is a
		// hash lookup rather than a scan; this relies on FETRoleMapping equality and hashing
		// matching on the ids set in the probe key.
		Set<FETRoleMapping> mappings = new HashSet<FETRoleMapping>(smFetRole
				.retrieveAll(context));
		// get all roles
		RoleStorageManager smRoles = RoleStorageManager.getInstance();
		List<RoleEntity> allRoles = smRoles
				.retrieveAll(context);
		Map<RoleIdentifier, List<RoleFeatureEnablement>> result = new HashMap<RoleIdentifier, List<RoleFeatureEnablement>>();
		// Roles are keyed by RoleIdentifier in a HashMap, so two roles with the same id would
		// leave only the later list.
		for (RoleEntity role : allRoles) {
			// The list is presized to the feature count because exactly one entry is added per
			// feature.
			List<RoleFeatureEnablement> perms = new ArrayList<RoleFeatureEnablement>(
					exisitingFETs.size());
			// a feature is enabled for the role if a matching mapping exists
			RoleIdentifier roleId = new RoleIdentifier(role.getId());
			for (FETEntity fet : exisitingFETs) {
				RoleFeatureEnablement next = new RoleFeatureEnablement();
				// The probe key is built with only the feature id and the role id, so a stored
				// mapping matches when those fields decide its equality.
				FETRoleMapping key = new FETRoleMapping();
				key.setFetId(fet.getId());
				key.setRoleId(role.getId());
				next.setRoleId(roleId);
				next.setFeatureId(fet.getId());
				// The fixed roles are tested before the mapping lookup, so stored mappings for
				// them have no effect here.
				if (Role.ADMIN_ACCESS_ID.equals(roleId)) {
					next.setEnabled(true);
				} else if (Role.NO_ACCESS_ID.equals(roleId)) {
					next.setEnabled(false);
				} else {
					next.setEnabled(mappings.contains(key));
				}
				perms.add(next);
			}
			result.put(roleId, perms);
		}
		return ContainerUtils.createTaskResult(result);
	}

	/**
	 * Does nothing.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest req,
			SecuritySession session) throws BaseTeamsException {
	}

}

/*
 * Lists one enablement entry per stored feature for the single role id given at construction. Only
 * the mappings for that role are loaded, and their feature ids are collected into a set. Each
 * stored feature is then marked enabled if its id is in that set. The admin and no-access role ids
 * override the set, giving all-enabled and all-disabled results.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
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
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Task to generate a list of {@link RoleFeatureEnablement} for a given role
 * 
 * 
 */
public class RetrieveRoleFeaturePermissionsTask extends
		TeamsTask<List<RoleFeatureEnablement>> {

	/**
	 * Raw role id; it is wrapped in a RoleIdentifier both for the output entries and for the
	 * comparisons with the fixed roles.
	 */
	private Long roleId;

	public RetrieveRoleFeaturePermissionsTask(Long roleId) {
		this.roleId = roleId;
	}

	@Override
	protected TaskResult<List<RoleFeatureEnablement>> executeTask(
			TaskRequest req, SecuritySession session)
			throws BaseTeamsException {
		// Entries follow the order in which retrieveAll returns the features; with no stored
		// features, the result is an empty list.
		StorageContext context = req.getStorageContext();
		// get all existing fets
		FETStorageManager smFET = FETStorageManager.getInstance();
		List<FETEntity> exisitingFETs = smFET
				.retrieveAll(context);
		// get all fet to role mappings
		FETRoleMappingStorageManager smFetRole = FETRoleMappingStorageManager
				.getInstance();
		// Only this role's mappings are fetched, so one storage call serves every feature test
		// below.
		List<FETRoleMapping> mappings = smFetRole.getMappingsForRole(
				context, roleId);
		// Collecting the ids into a HashSet makes each test a hash lookup; a duplicate mapping for
		// the same feature simply collapses into one entry.
		Set<TeamsIdentifier> featureIdsSet = new HashSet<TeamsIdentifier>(
				mappings.size());
		for (FETRoleMapping m : mappings) {
			featureIdsSet.add(m.getFetId());
		}
		List<RoleFeatureEnablement> result = new ArrayList<RoleFeatureEnablement>();
		for (FETEntity entity : exisitingFETs) {
			RoleFeatureEnablement perm = new RoleFeatureEnablement();
			perm.setRoleId(new RoleIdentifier(roleId));
			perm.setFeatureId(entity.getId());
			// The admin and no access roles bypass the mapping lookup entirely.
			if (Role.ADMIN_ACCESS_ID.equals(new RoleIdentifier(roleId))) {
				perm.setEnabled(true);
			} else if (Role.NO_ACCESS_ID.equals(new RoleIdentifier(roleId))) {
				perm.setEnabled(false);
			} else {
				// Matching relies on TeamsIdentifier equality between the mapping's feature id and
				// the feature entity's id.
				perm.setEnabled(featureIdsSet.contains(entity.getId()));
			}
			result.add(perm);
		}
		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest req,
			SecuritySession session) throws BaseTeamsException {
		// Rejects a missing role id through the base class's assertion helper.
		super.assertParameterNotNull("roleId", this.roleId);
	}

}

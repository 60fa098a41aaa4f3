package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.license.LicenseInfo;
import com.eldanex.role.Feature;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.role.entity.FETRoleMapping;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.task.RetrieveUserTypeToCountMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class CreateUpdateRoleTask is the task class to logically create/update
 * the role.
 */
public class CreateUpdateRoleTask extends TeamsTask<Role> {
	/** enables logging for this task. */
	private static final Log log = LogFactory.getLog(CreateUpdateRoleTask.class);
	
	/** The role to be created/updated. */
	private Role role;
	
	/** The associated features to this role. */
	private List<Feature> features;
	boolean fetCheck;
	/**
	 * Instantiates a new creates the update role task.
	 * 
	 * @param role
	 *            the role
	 * @param features
	 *            the features
	 */
	public CreateUpdateRoleTask(Role role, List<Feature> features) {
		this.role = role;
		this.features = features;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Role> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		RoleStorageManager smRoles = RoleStorageManager.getInstance();
		FETRoleMappingStorageManager fetManager = FETRoleMappingStorageManager.getInstance();
		Map<Long, RoleEntity> exisitingRoles = FETUtils.getExisitingRoles(smRoles, context);
		Long roleId = role.getId();
		List<RoleEntity> newList = new ArrayList<RoleEntity>();
		boolean maxUsersReached = false;
		boolean oldRolecontainsStandardFeatures = false;
		boolean isRoleConverted = false;
		boolean updatedRoleContainsStandardFeatures = false;
		TeamsTask<Map<String, Integer>> task = null;
		TaskResult<Map<String, Integer>> result = null;
		if (roleId !=null ) {
			oldRolecontainsStandardFeatures = FETStorageManager.getInstance().checkRoleContainsStandardFeatures(request, session, roleId);
		} 
		if (oldRolecontainsStandardFeatures){
			updatedRoleContainsStandardFeatures = FETStorageManager.getInstance().checkStandardFeatureExists(features); 
		}
		if (roleId != null && exisitingRoles.containsKey(roleId)) {
			// This  means we are updating an already existing role
			// so we update the role entity and replace its feature mappings
			task = new RetrieveUserTypeToCountMap();
			result = task.execute(request, session);
			Map<String, Integer> map = result.getResultObject();
			// Get the current users enabled for standard features
			int currentUsers = map.get("StandardEnabled").intValue();
			// Get the maximum user count from the license
			task = new GetLicenseInfoTask();
			result = task.execute(request, session);
			LicenseInfo licenseInfo = (LicenseInfo) result.getResultObject();
			int maxUsers = licenseInfo.getMaxUsers();
			int userCount = RoleStorageManager.getInstance().getEnabledUserCountForRole(roleId, context);
			context.getHibernateSession().clear();
			exisitingRoles = FETUtils.getExisitingRoles(smRoles, context);
			// Check if old and new role contains standard features
			if (oldRolecontainsStandardFeatures && updatedRoleContainsStandardFeatures){
				int totalUserCount = currentUsers;
				// Is Maximum users reached ?
				maxUsersReached = maxUsers > 0 && totalUserCount > maxUsers;
				if (maxUsersReached){
					throw new BaseTeamsException("message.error.security.license.cannotupdaterole", "The role cannot be updated "
							+ "as the maximum number of entitled Standard users has been reached.");
				} 
			}
			
			else {
			isRoleConverted = FETStorageManager.getInstance().checkStandardFeatureExists(features);
			}
			if (isRoleConverted  && ! oldRolecontainsStandardFeatures){
				int totalUserCount;
				if (roleId.longValue() == 0){
					totalUserCount = currentUsers + userCount - 2;
				} else {
					totalUserCount = currentUsers + userCount;
				}
				// Is Maximum users reached ?
				maxUsersReached = maxUsers > 0 && totalUserCount > maxUsers;
				if (maxUsersReached){
					throw new BaseTeamsException("message.error.security.license.cannotupdaterole", "The role cannot be updated "
							+ "as the maximum number of entitled Standard users has been reached.");
				}
			} 
				RoleEntity entity = exisitingRoles.get(roleId);
				entity.setRole(role);
				smRoles.update(entity, context);
				fetManager.deleteMappingsForRole(context, roleId);
			} else {
				// This means we are creating a new role here
				// find the max roleID from the database and then add 1
				// to give the next role an id. If this happens to be
				// less than 10000, then make this role as 10000 or above
				long maxId = smRoles.getHighestId(context) + 1;
				if (maxId < 10000) {
					maxId = 10000;
				}
				role.setId(maxId);
				RoleEntity entity = new RoleEntity();
				entity.setRole(role);
				newList.add(entity);
				smRoles.saveNew(newList, context);
			}
			fetManager.saveNew(formFETMappingObjects(), context);
			return ContainerUtils.createTaskResult(role);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
	 * (com.eldanex.server.common.task.TaskRequest,
	 * com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("role", role);
		super.assertParameterNotNull("features", features);
	}

	/**
	 * returns role to fet mapping entity.
	 * 
	 * @return the list
	 */
	private List<FETRoleMapping> formFETMappingObjects() {
		List<FETRoleMapping> listOfMappings = new ArrayList<FETRoleMapping>();
		for (Feature fet : features) {
			FETRoleMapping mapping = new FETRoleMapping();
			mapping.setFetId(fet.getId());
			mapping.setRoleId(role.getId());
			listOfMappings.add(mapping);
		}
		return listOfMappings;
	}

}

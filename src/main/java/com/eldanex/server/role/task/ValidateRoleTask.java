package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.InstallationTypeEnum;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.common.version.entity.InstallationTypeStorageManager;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.role.entity.FETStorageManager;
import com.eldanex.server.role.entity.FETUtils;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.task.RetrieveUserTypeToCountMap;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task validates the adding or updating a new role
 * 
 */

public class ValidateRoleTask extends TeamsTask<Void> {

	/**
	 * Task that checks, on upgrade installations only, that a role update keeps the number of
	 * enabled Standard users within the licence limit.
	 */
	private static final Log log = LogFactory.getLog(ValidateRoleTask.class);

	private Long roleId;
	private List<TeamsIdentifier> featureIds;
	private Map<Long, RoleEntity> existingRoles;

	/**
	 * existingRoles starts null here and is loaded from the database only when the installation
	 * type is UPGRADE.
	 */
	public ValidateRoleTask(Long roleId, List<TeamsIdentifier> fetIds) {
		this.roleId = roleId;
		this.featureIds = fetIds;
		existingRoles = null;
	}

	public ValidateRoleTask(Long roleId, List<TeamsIdentifier> fetIds,
			Map<Long, RoleEntity> existingRoles) {
		this.roleId = roleId;
		this.featureIds = fetIds;
		this.existingRoles = existingRoles;
	}

	/**
	 * @see TeamsTask#executeTask(TaskRequest,SecuritySession)
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>executeTask");

		// prepare the outcome
		StorageContext context = request.getStorageContext();

		boolean error = false;
		boolean isUpdateRole = false;
		boolean oldRoleContainsEnterpriseFeatures = false;
		boolean updatedRoleContainsEnterpriseFeatures = false;

		TeamsTask<Map<String, Integer>> task = null;
		TaskResult<Map<String, Integer>> result = null;
		RoleStorageManager smRoles = RoleStorageManager.getInstance();

		// checks if it is an upgrade installation or not

		InstallationTypeEnum installType = InstallationTypeStorageManager
				.getInstance().retrieveInstallationType(
						request.getStorageContext());

		// if upgrade installation then only perform the validation
		if (installType.name().equalsIgnoreCase(
				InstallationTypeEnum.UPGRADE.name())) {
			log.debug("Installation type : UPGRADE");

			// A map passed in by the caller is used as given and never reloaded, so it should be
			// current.
			if (existingRoles == null) {
				// Getting the roles from the database
				existingRoles = FETUtils.getExisitingRoles(smRoles, context);
			}

			// validate Roles according to license and user type
			if (roleId != null) {
				// Feature-id lists are checked for standard features as well as the stored role,
				// so a role moving into the Standard tier can be told apart from one already in
				// it.
				oldRoleContainsEnterpriseFeatures = FETStorageManager
						.getInstance()
						.checkRoleContainsStandardFeatures(
								request, session, roleId);
			}

			if (oldRoleContainsEnterpriseFeatures) {
				// check whether the updated features still contain standard features
				updatedRoleContainsEnterpriseFeatures = FETStorageManager
						.getInstance().checkStandardFeatureIdsExist(
								featureIds);
			}

			// check whether the roleId has been passed as a parameter
			// which means role is being updated or not
			if (roleId != null) {
				// if the role is being updated
				if (existingRoles.containsKey(roleId)) {
					task = new RetrieveUserTypeToCountMap();
					result = task.execute(request, session);
					Map<String, Integer> map = result.getResultObject();
					// Unboxing fails if the map has no ENABLED_STANDARD entry.
					int currentUsers = map.get("ENABLED_"
							+ UserCriteria.UserTypeEnum.STANDARD.name());

					task = new GetLicenseInfoTask();
					result = task.execute(request, session);
					LicenseInfo licenseInfo = (LicenseInfo) result
							.getResultObject();

					int maxUsers = licenseInfo.getMaxUsers();
					int userCount = RoleStorageManager.getInstance()
							.getEnabledUserCountForRole(roleId, context);
					// clear memory associated with session
					context.getHibernateSession().clear();

					// When the role was Standard and still is, its users are already in
					// currentUsers, so only that total is compared.
					if (oldRoleContainsEnterpriseFeatures
							&& updatedRoleContainsEnterpriseFeatures) {
						// the role's users are already counted as standard users
						int totalUserCount = currentUsers;
						// A maxUsers of 0 or less means no limit, so the check never fails.
						error = (maxUsers <= 0 ? false
								: totalUserCount > maxUsers);
						if (error) {
							throw new BaseTeamsException(
									"message.error.security.usertype.cannot.update.role",
									"The role cannot be updated as the maximum number of entitled Standard users has been reached.");
						}
					} else {
						// Set only when the role had no standard features before; true when the
						// new features add them.
						isUpdateRole = FETStorageManager.getInstance()
								.checkStandardFeatureIdsExist(featureIds);
					}
					if (isUpdateRole) {
						if (!oldRoleContainsEnterpriseFeatures) {
							int totalUserCount;
							// role id 0 is counted with two fewer users
							if (roleId.longValue() == 0L) {
								totalUserCount = currentUsers + userCount - 2;
							} else {
								totalUserCount = currentUsers + userCount;
							}
							// The check fails only when the total is strictly greater, so a total
							// equal to maxUsers is allowed.
							error = (maxUsers <= 0 ? false
									: totalUserCount > maxUsers);
							if (error) {
								throw new BaseTeamsException(
										"message.error.security.usertype.cannot.update.role",
										"The role cannot be updated as the maximum number of entitled Standard users has been reached.");
							}
						}
					}
				}
			}

		} else {
			// Fresh installs skip every licence check.
			log.debug("Installation type : INSTALL");
		}
		log.debug("<<executeTask");
		return new TaskResult<Void>();
	}

	/**
	 * @see TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// VALIDATE - role id cannot be null
		assertParameterNotNull("roleId", roleId);

		// VALIDATE - features cannot be null
		assertParameterNotNull("features", featureIds);

	}
}

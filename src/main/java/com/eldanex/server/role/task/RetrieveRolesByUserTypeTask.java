/*
 * Returns the roles that belong to one user type. For the INTERNAL type, matched without regard to
 * case, only a system administrator gets results. Any other caller gets an empty list and an info
 * log instead of an exception. For every other user type the roles are fetched for any caller, and
 * each RoleEntity is converted to its Role.
 */
package com.eldanex.server.role.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveRolesByUserTypeTask extends TeamsTask<List<Role>> {

	private static final Log log = LogFactory
			.getLog(RetrieveRolesByUserTypeTask.class);

	/**
	 * validateRequestAndParameters asserts this is non-null, and executeTask compares it by name
	 * against the user type enum.
	 */
	private String userType;

	public RetrieveRolesByUserTypeTask(String userType) {
		this.userType = userType;
	}

	/**
	 * @see TeamsTask#executeTask(TaskRequest,SecuritySession)
	 */
	@Override
	protected TaskResult<List<Role>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>RetrieveRolesByUserTypeTask");

		List<Role> results = new ArrayList<Role>();
		// Starts empty so that the conversion loop below yields an empty result when a
		// non-administrator asks for internal roles.
		List<RoleEntity> resultsEntity = new ArrayList<RoleEntity>();

		// if the function has been called to retrieve internal roles then
		// current logged in user has to be a system administrator for it to work
		if (userType.equalsIgnoreCase(UserCriteria.UserTypeEnum.INTERNAL.name())) {
			if (session.isSystemAdministrator()) {
				resultsEntity = RoleStorageManager.getInstance()
						.retrieveAllRolesByUserType(userType,
								request.getStorageContext());
			} else {
				// The request is refused only in the log, so a caller sees the same empty list as
				// for a user type that has no roles.
				log.info("Only System Administrator can fetch the roles of user type : "
						+ userType);
			}
		} else {
			// This is the same query as the administrator branch, run without any session check.
			resultsEntity = RoleStorageManager.getInstance()
					.retrieveAllRolesByUserType(userType,
							request.getStorageContext());
		}
		// Copies each entity's role in the order the storage manager returned them.
		for (RoleEntity ute : resultsEntity) {
			results.add(ute.getRole());
		}

		TaskResult<List<Role>> taskResult = new TaskResult<List<Role>>();
		taskResult.setResultObject(results);
		// set the result details
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<RetrieveRolesByUserTypeTask");
		return taskResult;
	}

	/**
	 * @see TeamsTask#validateRequestAndParameters(TaskRequest,SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// VALIDATE - user type cannot be null
		assertParameterNotNull("User Type", userType);
	}

}

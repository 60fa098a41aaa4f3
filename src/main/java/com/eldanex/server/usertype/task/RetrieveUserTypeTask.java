/*
 * Looks up user types by id, by name, or all at once through the UserTypeStorageManager singleton.
 * A single hit is wrapped in a UserTypeEntity so that all three paths yield one entity list, and
 * that list is then unwrapped into plain UserType objects. The type named INTERNAL is dropped from
 * the result unless the calling session belongs to a system administrator. The constructor used
 * decides which lookup runs, and the id is checked before the name.
 */
package com.eldanex.server.usertype.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.usertype.entity.UserTypeEntity;
import com.eldanex.server.usertype.entity.UserTypeStorageManager;
import com.eldanex.usertype.UserType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task class to retrieve user types, by id, by name or all of them.
 * The INTERNAL user type is only returned to system administrators.
 */

public class RetrieveUserTypeTask extends TeamsTask<List<UserType>> {

	private static final Log log = LogFactory
			.getLog(RetrieveUserTypeTask.class);

	/**
	 * At most one of these two fields is non-null, as set by the chosen constructor; when both are
	 * null, every user type is fetched.
	 */
	private Long userTypeId;
	private String userTypeName;

	public RetrieveUserTypeTask() {
		userTypeId = null;
		userTypeName = null;
	}

	public RetrieveUserTypeTask(Long userTypeId) {
		this.userTypeId = userTypeId;
		userTypeName = null;
	}

	public RetrieveUserTypeTask(String userTypeName) {
		this.userTypeId = null;
		this.userTypeName = userTypeName;
	}

	/**
	 * There is nothing to check here: a task built with no id and no name is valid and means
	 * retrieve all user types.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>RetrieveUserTypeTask");
		List<UserType> results = new ArrayList<UserType>();
		List<UserTypeEntity> resultsEntity = new ArrayList<UserTypeEntity>();
		boolean showInternalUser = false;

		if (session.isSystemAdministrator()) {
			showInternalUser = true;
		}

		if (userTypeId != null) {

			UserType userType = UserTypeStorageManager.getInstance()
					.retrieveUserTypeById(userTypeId,
							taskRequest.getStorageContext());
			// An unknown id or name yields an empty list rather than an error, because only a
			// found type is wrapped and added.
			if (userType != null) {
				UserTypeEntity userTypeEntity = new UserTypeEntity();
				userTypeEntity.setId(userType.getId().asLong());
				userTypeEntity.setUserType(userType);
				resultsEntity.add(userTypeEntity);
			}

		} else if (userTypeName != null) {
			UserType userType = UserTypeStorageManager.getInstance()
					.retrieveUserTypeByName(userTypeName,
							taskRequest.getStorageContext());
			if (userType != null) {
				UserTypeEntity userTypeEntity = new UserTypeEntity();
				userTypeEntity.setId(userType.getId().asLong());
				userTypeEntity.setUserType(userType);
				resultsEntity.add(userTypeEntity);
			}

		} else {
			// The all-types path replaces the empty list with the storage manager's own list, so
			// the filter loop below runs over whatever that call returns.
			resultsEntity = UserTypeStorageManager.getInstance()
					.retrieveAllUserType(taskRequest.getStorageContext());
		}

		// The name is compared exactly and case-sensitively with the enum constant's name; for
		// example, a stored name "INTERNAL" is hidden from a non-administrator, while "Internal"
		// would still be returned.
		for (UserTypeEntity ute : resultsEntity) {
			if (ute.getUserType().getName()
					.equals(UserCriteria.UserTypeEnum.INTERNAL.name())) {
				if (showInternalUser)
					results.add(ute.getUserType());
			} else {
				results.add(ute.getUserType());
			}
		}
		TaskResult<List<UserType>> taskResult = new TaskResult<List<UserType>>();
		taskResult.setResultObject(results);

		// Result code 0 is set even when the filtered list is empty.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<RetrieveUserTypeTask");
		return taskResult;
	}

}

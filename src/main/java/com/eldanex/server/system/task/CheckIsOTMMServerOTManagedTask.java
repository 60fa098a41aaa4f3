/*
 * Reports, as a Boolean task result, whether the user types stored in the request's storage
 * context include the INTERNAL type from UserCriteria.UserTypeIdEnum.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.usertype.entity.UserTypeEntity;
import com.eldanex.server.usertype.entity.UserTypeStorageManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to check if the OTMM server in OT managed environment.
 * 
 * 
 *
 */
public class CheckIsOTMMServerOTManagedTask extends TeamsTask<Boolean> {

	private static final Log log = LogFactory
			.getLog(CheckIsOTMMServerOTManagedTask.class);

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>>ExecuteTask");
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();

		// Get list of available user types
		List<UserTypeEntity> userTypesEntities = UserTypeStorageManager
				.getInstance().retrieveAllUserType(
						request.getStorageContext());

		// Determine if this is OT Managed environment
		// by checking available user types.
		boolean isOTManagedEnvironment = userTypesEntities
				.stream()
				.map(UserTypeEntity::getUserType)
				.filter(userType -> userType.getId().asLong() == UserCriteria.UserTypeIdEnum.INTERNAL
						.getId()).collect(Collectors.toList()).size() > 0;

		// The result is true when at least one retrieved user type's id, read as a long, equals
		// the INTERNAL id. An empty list, or one without that type, gives false. Repeated entries
		// do not change the outcome, because the filtered list is only tested for a size above
		// zero.
		taskResult.setResultObject(isOTManagedEnvironment);

		log.trace("<<<executeTask");
		return taskResult;
	}

	/**
	 * Nothing is read beyond the request's storage context, so there is nothing to check here.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

}

/*
 * Reads every user group field restriction map from storage and hands the list back as the task
 * result. The task takes no input, so validation does nothing. Execution delegates to the storage
 * manager singleton with the request's storage context, then wraps the list through the shared
 * restriction helper.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.UserGroupFieldRestrictionMap;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * For fetching all user group field restriction maps.
 * 
 */
public class GetAllUserGroupFieldRestrictionMapsTask extends
		TeamsTask<List<UserGroupFieldRestrictionMap>>
{
	private static final Log log = LogFactory
			.getLog(GetAllUserGroupFieldRestrictionMapsTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// No parameters to validate
	}

	@Override
	protected TaskResult<List<UserGroupFieldRestrictionMap>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>GetFieldRestrictionNameMapTask");

		// The storage context comes from the request, so the read happens within whatever storage
		// scope the caller's request carries.
		List<UserGroupFieldRestrictionMap> userGroupFieldRestrictionMaps = FieldRestrictionStorageManager
				.getInstance().getAllUserGroupFieldRestrictionMaps(
						request.getStorageContext());

		log.debug(">>>GetFieldRestrictionNameMapTask");

		return FieldRestrictionUtils.createTaskResult(
				userGroupFieldRestrictionMaps);
	}
}

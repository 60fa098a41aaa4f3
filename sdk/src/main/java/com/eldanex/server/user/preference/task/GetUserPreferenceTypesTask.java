/*
 * Fetches all preference types from the storage manager and rebuilds them as a map from each
 * entity's type id to the type object it wraps, in the manager's order.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceTypeEntity;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.preference.UserPreferenceType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all preference types (validation query and column of each), mapped by type id.
 */
public class GetUserPreferenceTypesTask extends TeamsTask<Map<TeamsIdentifier, UserPreferenceType>>
{
	private static final Log log = LogFactory.getLog(GetUserPreferenceTypesTask.class);

	/**
	 * The task takes no parameters, so validation has nothing to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, UserPreferenceType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetUserPreferenceTypesTask");
		List<UserPreferenceTypeEntity> entities = UserPreferenceStorageManager.getInstance().getUserPreferenceTypes(request.getStorageContext());
		Map<TeamsIdentifier, UserPreferenceType> map = new LinkedHashMap<TeamsIdentifier, UserPreferenceType>();
		// A null list from the manager leaves the map empty, so the result object is never null.
		if (entities != null)
		{
			for (UserPreferenceTypeEntity entity : entities)
			{
				// The wrapped type instance itself becomes the value. For entities with type ids
				// T1 then T2 the keys are T1, T2 in that order, and a repeated id keeps its first
				// position but takes the later type.
				map.put(entity.getTypeId(), entity.getUserPreferenceType());
			}
		}
		TaskResult<Map<TeamsIdentifier, UserPreferenceType>> result = new TaskResult<Map<TeamsIdentifier, UserPreferenceType>>();
		result.setResultObject(map);
		log.trace("<<GetUserPreferenceTypesTask");
		return result;
	}
}

/*
 * Fetches every preference definition from the storage manager and rebuilds the list as a map from
 * each entity's preference id to its wrapped preference, in the manager's order.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceEntity;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.preference.UserPreference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all preference definitions, mapped by preference id.
 */
public class GetUserPreferenceDetailsTask extends TeamsTask<Map<TeamsIdentifier, UserPreference>>
{
	private static final Log log = LogFactory.getLog(GetUserPreferenceDetailsTask.class);

	/**
	 * The task takes no parameters, so validation has nothing to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, UserPreference>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetUserPreferenceDetailsTask");
		List<UserPreferenceEntity> entities = UserPreferenceStorageManager.getInstance().getUserPreferenceDetails(request.getStorageContext());
		Map<TeamsIdentifier, UserPreference> map = new LinkedHashMap<TeamsIdentifier, UserPreference>();
		// A null list from the manager yields an empty map rather than a null result.
		if (entities != null)
		{
			for (UserPreferenceEntity entity : entities)
			{
				// A repeated preference id replaces the earlier value but keeps the earlier key's
				// position, since LinkedHashMap order is set by first insertion.
				map.put(entity.getPrefId(), entity.getUserPreference());
			}
		}
		TaskResult<Map<TeamsIdentifier, UserPreference>> result = new TaskResult<Map<TeamsIdentifier, UserPreference>>();
		result.setResultObject(map);
		log.trace("<<GetUserPreferenceDetailsTask");
		return result;
	}
}

/*
 * Fetches the preference groups for a caller-supplied list of group ids. Each returned entity's
 * group id is mapped to the group object it wraps, keeping the storage manager's order.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceGroupEntity;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.preference.UserPreferenceGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the preference groups of the given group ids, mapped by group id.
 */
public class GetUserPreferenceGroupDetailsByIdTask extends TeamsTask<Map<TeamsIdentifier, UserPreferenceGroup>>
{
	private static final Log log = LogFactory.getLog(GetUserPreferenceGroupDetailsByIdTask.class);

	/**
	 * The caller's list is held by reference and passed as is to the storage manager.
	 */
	private List<TeamsIdentifier> _preferenceGroupIdList;

	public GetUserPreferenceGroupDetailsByIdTask(List<TeamsIdentifier> preferenceGroupIdList)
	{
		_preferenceGroupIdList = preferenceGroupIdList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// executeTask passes this list on without its own null check, so it depends on this
		// assertion.
		assertParameterNotNull("preferenceGroupIdList", _preferenceGroupIdList);
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, UserPreferenceGroup>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetUserPreferenceGroupDetailsByIdTask");
		List<UserPreferenceGroupEntity> entities = UserPreferenceStorageManager.getInstance().getUserPreferenceGroupDetailsById(_preferenceGroupIdList, request.getStorageContext());
		Map<TeamsIdentifier, UserPreferenceGroup> map = new LinkedHashMap<TeamsIdentifier, UserPreferenceGroup>();
		// A null list from the manager leaves the map empty, so the result object is never null.
		if (entities != null)
		{
			for (UserPreferenceGroupEntity entity : entities)
			{
				// The key is the id held by the entity, not one from the request. For requested
				// ids G1, G2 where only G1 exists, the map holds just G1. A repeated id keeps its
				// first position but takes the later group.
				map.put(entity.getGroupId(), entity.getUserPreferenceGroup());
			}
		}
		TaskResult<Map<TeamsIdentifier, UserPreferenceGroup>> result = new TaskResult<Map<TeamsIdentifier, UserPreferenceGroup>>();
		result.setResultObject(map);
		log.trace("<<GetUserPreferenceGroupDetailsByIdTask");
		return result;
	}
}

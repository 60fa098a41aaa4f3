/*
 * Runs one removal of a user's preference template values as a task. The constructor stores a user
 * id and a list of preference ids, and validation rejects either one when null. executeTask passes
 * both, together with the request's storage context, to the storage manager's
 * removeUserPreferenceTemplateValuesById. It then returns the id list that call gives back as the
 * task's result object.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that deletes the template values behind a user's preferences by id and reports which ids were not removed.
 */
public class RemoveUserPreferenceTemplateValuesByIdTask extends TeamsTask<List<TeamsIdentifier>>
{
	private static final Log log = LogFactory.getLog(RemoveUserPreferenceTemplateValuesByIdTask.class);

	private UserIdentifier _userId;
	private List<TeamsIdentifier> _preferenceIdList;

	public RemoveUserPreferenceTemplateValuesByIdTask(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList)
	{
		_userId = userId;
		_preferenceIdList = preferenceIdList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("userId", _userId);
		// Only nulls are rejected here; an empty preference id list passes and is handed to the
		// storage manager as it is.
		assertParameterNotNull("preferenceIdList", _preferenceIdList);
	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>RemoveUserPreferenceTemplateValuesByIdTask");
		// The task holds no storage of its own: the storage context is taken from the request on
		// each run, so the removal works against whatever context that request carries.
		List<TeamsIdentifier> failedIdList = UserPreferenceStorageManager.getInstance()
				.removeUserPreferenceTemplateValuesById(_userId, _preferenceIdList, request.getStorageContext());
		TaskResult<List<TeamsIdentifier>> result = new TaskResult<List<TeamsIdentifier>>();
		// The list returned by the storage manager is set unchanged, so a null from that call
		// becomes a null result object.
		result.setResultObject(failedIdList);
		log.trace("<<RemoveUserPreferenceTemplateValuesByIdTask");
		return result;
	}
}

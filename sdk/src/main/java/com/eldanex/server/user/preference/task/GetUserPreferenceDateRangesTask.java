/*
 * Passes the storage manager's list of preference date ranges straight through as the task result,
 * with no filtering, sorting or copying.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.preference.UserPreferenceDateRange;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the date ranges a user can choose in the preferences.
 */
public class GetUserPreferenceDateRangesTask extends TeamsTask<List<UserPreferenceDateRange>>
{
	private static final Log log = LogFactory.getLog(GetUserPreferenceDateRangesTask.class);

	/**
	 * The task takes no parameters, so validation has nothing to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<List<UserPreferenceDateRange>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetUserPreferenceDateRangesTask");
		// The result is created only to receive the lookup's list. Exceptions from the lookup are
		// not caught and pass straight out of executeTask.
		TaskResult<List<UserPreferenceDateRange>> result = new TaskResult<List<UserPreferenceDateRange>>();
		// Whatever the manager returns, including an empty list or null, becomes the result object
		// unchanged.
		result.setResultObject(UserPreferenceStorageManager.getInstance().retrievePreferenceDateRanges(request.getStorageContext()));
		log.trace("<<GetUserPreferenceDateRangesTask");
		return result;
	}
}

/*
 * Lists each stored user preference template once, keyed by the id of its first row, with the
 * template's name as the value. executeTask reads every template row from the request's storage
 * context through the storage manager. It skips rows whose name is already in the map and returns
 * the map wrapped in a task result.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.server.user.preference.entity.UserPreferenceTemplateEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all user preference templates as a map of template id to template name.
 */
public class GetAllUserPreferenceTemplateDataTask extends TeamsTask<Map<Long, String>>
{
	private static final Log log = LogFactory.getLog(GetAllUserPreferenceTemplateDataTask.class);

	/**
	 * Checks nothing, so any request goes straight on to executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<Map<Long, String>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetAllUserPreferenceTemplateDataTask");
		// A LinkedHashMap keeps entries in the order the storage manager returns rows; rows (1,
		// "A"), (2, "A"), (3, "B") give {1="A", 3="B"}.
		Map<Long, String> data = new LinkedHashMap<Long, String>();
		for (UserPreferenceTemplateEntity entity : UserPreferenceStorageManager.getInstance()
				.getAllUserPreferenceTemplates(request.getStorageContext()))
		{
			// a template has a row per section: listed once
			if (!data.containsValue(entity.getTemplate().getName()))
				data.put(entity.getId(), entity.getTemplate().getName());
		}
		TaskResult<Map<Long, String>> result = new TaskResult<Map<Long, String>>();
		result.setResultObject(data);
		log.trace("<<GetAllUserPreferenceTemplateDataTask");
		return result;
	}
}

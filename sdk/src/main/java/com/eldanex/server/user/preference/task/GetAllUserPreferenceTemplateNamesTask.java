/*
 * Gives the distinct names of the stored user preference templates, in the order their first rows
 * come back from the storage manager. executeTask walks every template row of the request's
 * storage context and adds a name only when the list lacks it. It then wraps the list in a task
 * result.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.server.user.preference.entity.UserPreferenceTemplateEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the names of all user preference templates.
 */
public class GetAllUserPreferenceTemplateNamesTask extends TeamsTask<List<String>>
{
	private static final Log log = LogFactory.getLog(GetAllUserPreferenceTemplateNamesTask.class);

	/**
	 * Checks nothing, so any request goes on to executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<List<String>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetAllUserPreferenceTemplateNamesTask");
		// List.contains compares with equals, so names that differ only in case are both kept;
		// rows "A", "A", "B" give ["A", "B"].
		List<String> names = new ArrayList<String>();
		for (UserPreferenceTemplateEntity entity : UserPreferenceStorageManager.getInstance()
				.getAllUserPreferenceTemplates(request.getStorageContext()))
		{
			// a template has a row per section: its name once
			if (!names.contains(entity.getTemplate().getName()))
				names.add(entity.getTemplate().getName());
		}
		TaskResult<List<String>> result = new TaskResult<List<String>>();
		result.setResultObject(names);
		log.trace("<<GetAllUserPreferenceTemplateNamesTask");
		return result;
	}
}

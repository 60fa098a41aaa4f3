/*
 * Gives one template object per distinct template name from the stored user preference template
 * rows. executeTask reads every row of the request's storage context through the storage manager.
 * It keeps the template of the first row that carries each name, drops later ones, and returns the
 * list in a task result.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.server.user.preference.entity.UserPreferenceTemplateEntity;
import com.eldanex.user.preference.UserPreferenceTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves every user preference template.
 */
public class GetAllUserPreferenceTemplatesTask extends TeamsTask<List<UserPreferenceTemplate>>
{
	private static final Log log = LogFactory.getLog(GetAllUserPreferenceTemplatesTask.class);

	/**
	 * Checks nothing, so any request goes on to executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<List<UserPreferenceTemplate>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetAllUserPreferenceTemplatesTask");
		// Each row rescans the list built so far, so the work grows with rows times kept
		// templates; the list keeps first-seen order and the first row's template object, whatever
		// later rows with that name hold.
		List<UserPreferenceTemplate> templates = new ArrayList<UserPreferenceTemplate>();
		for (UserPreferenceTemplateEntity entity : UserPreferenceStorageManager.getInstance()
				.getAllUserPreferenceTemplates(request.getStorageContext()))
		{
			// a template has a row per section: listed once
			if (templates.stream().noneMatch(template -> template.getName().equals(entity.getTemplate().getName())))
				templates.add(entity.getTemplate());
		}
		TaskResult<List<UserPreferenceTemplate>> result = new TaskResult<List<UserPreferenceTemplate>>();
		result.setResultObject(templates);
		log.trace("<<GetAllUserPreferenceTemplatesTask");
		return result;
	}
}

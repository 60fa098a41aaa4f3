/*
 * Passes the name to the storage manager's name lookup and unwraps the found entity to its
 * template object.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up a user preference template by its name; the result is null when no template has that name.
 */
public class GetUserPreferenceTemplateByNameTask extends TeamsTask<UserPreferenceTemplate>
{
	private static final Log log = LogFactory.getLog(GetUserPreferenceTemplateByNameTask.class);

	/**
	 * Set once by the constructor and passed unchanged to the lookup; no trimming or case folding
	 * happens here.
	 */
	private String _templateName;

	public GetUserPreferenceTemplateByNameTask(String templateName)
	{
		_templateName = templateName;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The name is the lookup's only input and the one parameter this task asserts.
		assertParameterNotNull("templateName", _templateName);
	}

	@Override
	protected TaskResult<UserPreferenceTemplate> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetUserPreferenceTemplateByNameTask");
		UserPreferenceTemplateEntity entity = UserPreferenceStorageManager.getInstance()
				.getUserPreferenceTemplateByName(_templateName, request.getStorageContext());
		TaskResult<UserPreferenceTemplate> result = new TaskResult<UserPreferenceTemplate>();
		// The null check keeps a missing template from reaching getTemplate. When a template is
		// found, the entity's own template instance is returned.
		result.setResultObject(entity == null ? null : entity.getTemplate());
		log.trace("<<GetUserPreferenceTemplateByNameTask");
		return result;
	}
}

/*
 * Unwraps a template's number identifier to its Long key, asks the storage manager for that
 * template entity, and returns the template object the entity wraps.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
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
 * Looks up a user preference template by its id; an unknown id fails (INVALID_USER_PREFERENCE_TEMPLATE).
 */
public class GetUserPreferenceTemplateByIdTask extends TeamsTask<UserPreferenceTemplate>
{
	private static final Log log = LogFactory.getLog(GetUserPreferenceTemplateByIdTask.class);

	/**
	 * Held as a number identifier; only its Long value reaches the storage manager.
	 */
	private TeamsNumberIdentifier _templateId;

	public GetUserPreferenceTemplateByIdTask(TeamsNumberIdentifier templateId)
	{
		_templateId = templateId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// executeTask dereferences this identifier to unwrap the key, so the lookup relies on this
		// non-null check.
		assertParameterNotNull("userPreferenceTemplateId", _templateId);
	}

	@Override
	protected TaskResult<UserPreferenceTemplate> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>GetUserPreferenceTemplateByIdTask");
		// getTeamsNumberId gives the Long primary key, the same value the template entity's getId
		// reports.
		UserPreferenceTemplateEntity entity = UserPreferenceStorageManager.getInstance()
				.getUserPreferenceTemplateById(_templateId.getTeamsNumberId(), request.getStorageContext());
		TaskResult<UserPreferenceTemplate> result = new TaskResult<UserPreferenceTemplate>();
		// The entity's own template instance is returned, not a copy.
		result.setResultObject(entity.getTemplate());
		log.trace("<<GetUserPreferenceTemplateByIdTask");
		return result;
	}
}

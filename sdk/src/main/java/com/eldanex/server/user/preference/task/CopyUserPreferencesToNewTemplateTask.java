/*
 * Builds a new preference template out of one user's current preference values, in a fixed order.
 * It first refuses a template name that is already taken, then looks up the user by login name and
 * reads that user's preference map. Next it saves the template to obtain its generated id, and
 * finally stores one template value entity per map entry under that id. Success is reported as
 * TRUE; each failure is thrown as a BaseTeamsException.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.server.user.preference.entity.UserPreferenceTemplateValueEntity;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a new user preference template from the current preference values of a user (named by
 * login name): the template gets one template value per preference the user has. A template
 * name that is already taken, or an unknown user, is refused.
 */
public class CopyUserPreferencesToNewTemplateTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory.getLog(CopyUserPreferencesToNewTemplateTask.class);

	/**
	 * Set once by the constructor. Only the name and the login name are asserted in validation.
	 */
	private String _templateName;
	private String _templateDescr;
	private String _userLoginName;

	public CopyUserPreferencesToNewTemplateTask(String templateName, String templateDescr, String userLoginName)
	{
		_templateName = templateName;
		_templateDescr = templateDescr;
		_userLoginName = userLoginName;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The description is not checked and can be null when the template is saved.
		assertParameterNotNull("templateName", _templateName);
		assertParameterNotNull("userLoginName", _userLoginName);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>CopyUserPreferencesToNewTemplateTask");
		StorageContext context = request.getStorageContext();
		UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();

		// The name check comes before the user lookup, so a taken name is refused even when the
		// login name is also unknown.
		if (manager.getUserPreferenceTemplateByName(_templateName, context) != null)
		{
			BaseTeamsException bte = new BaseTeamsException("message.error.userpreference.template-already-exists",
					"A user preference template named " + _templateName + " already exists.");
			bte.setErrorCode(ErrorCode.PREFERENCES.INVALID_USER_PREFERENCE_TEMPLATE);
			throw bte;
		}

		TeamsUser user = UserStorageManager.getInstance().retrieveTeamsUser(_userLoginName, context, session);
		if (user == null)
		{
			throw new BaseTeamsException("message.error.userpreference.unable-to-create-template",
					"No user with login name " + _userLoginName + " to copy the preferences from.");
		}

		// the user's values, with the template values filling the preferences the user never set
		Map<TeamsIdentifier, UserPreferenceValue> values = manager.retrieveUserPreferences(user.getUserId(), context);

		UserPreferenceTemplate template = new UserPreferenceTemplate();
		template.setName(_templateName);
		template.setDescription(_templateDescr);
		// The template must be saved first, because its returned id is the only source of the
		// template id that every value entity below is stored under.
		TeamsNumberIdentifier templateId = manager.saveUserPreferenceTemplateEntity(template, context);

		// Sized to the map, since exactly one entity is built per preference entry; an empty map
		// gives an empty list.
		List<UserPreferenceTemplateValueEntity> entities = new ArrayList<UserPreferenceTemplateValueEntity>(values.size());
		for (Map.Entry<TeamsIdentifier, UserPreferenceValue> entry : values.entrySet())
		{
			// A fresh value holding just the text is built, so the template entity does not share
			// the value object from the retrieved map. A null map value gives a value with null
			// text.
			UserPreferenceValue copy = new UserPreferenceValue(entry.getValue() == null ? null : entry.getValue().getValue());
			entities.add(new UserPreferenceTemplateValueEntity(templateId, entry.getKey(), copy));
		}
		manager.saveUserPreferenceEntities(entities, context);

		TaskResult<Boolean> result = new TaskResult<Boolean>();
		// Reaching here means both saves returned, so the result is always TRUE; this method never
		// returns FALSE.
		result.setResultObject(Boolean.TRUE);
		log.trace("<<CopyUserPreferencesToNewTemplateTask");
		return result;
	}
}

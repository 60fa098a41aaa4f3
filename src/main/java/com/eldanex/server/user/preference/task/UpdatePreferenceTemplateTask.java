/*
 * Changes the description of a stored user preference template, found by its name, as a task run
 * by the TeamsTask framework. The constructor keeps the name and the new description.
 * validateRequestAndParameters asserts that the name is present. executeTask loads the template
 * entity through UserPreferenceStorageManager, sets the description on the template it wraps and
 * writes the entity back in the request's storage context.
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

public class UpdatePreferenceTemplateTask extends TeamsTask<Boolean>
{
    private static final Log log = LogFactory
	    .getLog(UpdatePreferenceTemplateTask.class);
	
	private String _templateName;
	private String _templateDescr;

	public UpdatePreferenceTemplateTask(String templateName, String templateDescr)
	{
	    _templateName = templateName;
	    _templateDescr = templateDescr;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
        // Only the name is checked, so a null description is passed on to setDescription
        // unchanged.
        assertParameterNotNull("templateName", _templateName);				
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>UpdatePreferenceTemplateTask");

		UserPreferenceTemplate userPreferenceTemplate = null;

		// When the name is null, no lookup or update happens and the task still reports true.
		if (_templateName != null) 
		{
			UserPreferenceTemplateEntity userPreferenceTemplateEntity = 
				UserPreferenceStorageManager.getInstance().
					getUserPreferenceTemplateByName(_templateName, request.getStorageContext());

			userPreferenceTemplate = userPreferenceTemplateEntity.getTemplate();
			// The description is changed on the template object held by the entity, so saving that
			// same entity on the next call stores the change.
			userPreferenceTemplate.setDescription(_templateDescr);
			UserPreferenceStorageManager.getInstance().updateUserPreferenceTemplate(
					userPreferenceTemplateEntity, request.getStorageContext());
		}		
		

		TaskResult<Boolean> result = new TaskResult<Boolean>();
		// The result is true whenever no exception was thrown, including the case where nothing
		// was updated.
		result.setResultObject(new Boolean(true));
		log.trace("<<<UpdatePreferenceTemplateTask");

		return result;
	}

}

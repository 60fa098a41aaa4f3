/*
 * Replaces a notification branding template. It first runs a delete task for the given id, then an
 * upload task with the new configurations, name, location and the same id, each through execute.
 * The order matters: the upload recreates the template under the id that the delete has just
 * cleared. The returned result carries no object.
 */
package com.eldanex.server.branding.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.task.DeleteNotificationTemplateByIdTask;

import java.util.Map;

public class UpdateNotificationBrandingTemplateTask extends TeamsTask<TeamsIdentifier> {


	private Map<String, byte[]> brandNotificationConfigurations;
	private String templateName;
	/**
	 * Not checked in validation, so it may reach the upload task as null.
	 */
	private String location;
	private TeamsIdentifier id;

	public UpdateNotificationBrandingTemplateTask(Map<String, byte[]> brandNotificationConfigurations,String templateName,String location,TeamsIdentifier id) {
		super();
		this.brandNotificationConfigurations = brandNotificationConfigurations;
		this.templateName = templateName;
		this.location = location;
		this.id=id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("brandNotificationConfigurations", brandNotificationConfigurations);
		super.assertParameterNotNull("templateName", templateName);
		super.assertParameterNotNull("id", id);

	}

	@Override
	protected com.eldanex.server.common.task.TaskResult executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		//deleteNotificationTemplateTask
		DeleteNotificationTemplateByIdTask deleteNotificationTemplateByIdTask = new DeleteNotificationTemplateByIdTask(id);
		// Runs before the upload so that the old template under this id is gone first.
		deleteNotificationTemplateByIdTask.execute(request, session);
		
		//uploadNotificationBrandingTemplateTask
		UploadNotificationBrandingTemplateTask uploadNotificationBrandingTemplateTask = new UploadNotificationBrandingTemplateTask(brandNotificationConfigurations,templateName,location,id);
		uploadNotificationBrandingTemplateTask.execute(request, session);
		
		// The result object is left unset, so callers get no identifier back.
		return new TaskResult<TeamsIdentifier>();
	}

}

/*
 * Fetches one notification template by name through the storage manager singleton and wraps it,
 * unchanged, in a task result. Validation only asserts that the name is non-null.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

public class RetrieveNotificationTemplateByNameTask extends TeamsTask<OtmmNotificationTemplate> {

	/**
	 * The null initializer is always replaced by the constructor argument.
	 */
	private String name = null;

	public RetrieveNotificationTemplateByNameTask(String name) {
		this.name = name;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("Name", name);
	}

	@Override
	protected TaskResult<OtmmNotificationTemplate> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult<OtmmNotificationTemplate> taskResult = new TaskResult<OtmmNotificationTemplate>();
		OtmmNotificationTemplate otmmNotificationTemplate = OtmmNotificationStorageManager.getInstance()
				.retrieveNotificationTemplateByName(name, request.getStorageContext());

		// The query result is stored as-is, with no null check or post-processing.
		taskResult.setResultObject(otmmNotificationTemplate);
		return taskResult;
	}

}

/*
 * Fetches one notification template by identifier through the storage manager singleton and wraps
 * it, unchanged, in a task result. Validation only asserts that the id is non-null.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

public class RetrieveNotificationTemplateByIdTask extends TeamsTask<OtmmNotificationTemplate> {

	/**
	 * The null initializer is always replaced by the constructor argument.
	 */
	private TeamsIdentifier id = null;

	public RetrieveNotificationTemplateByIdTask(TeamsIdentifier id) {
		this.id = id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("ID", id);
	}

	@Override
	protected TaskResult<OtmmNotificationTemplate> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult<OtmmNotificationTemplate> taskResult = new TaskResult<OtmmNotificationTemplate>();
		OtmmNotificationTemplate otmmNotificationTemplate = OtmmNotificationStorageManager.getInstance()
				.retrieveNotificationTemplateById(id, request.getStorageContext());

		// The query result is stored as-is, with no null check and no further lookups.
		taskResult.setResultObject(otmmNotificationTemplate);
		return taskResult;
	}

}

/*
 * Fetches every stored notification from the storage manager and returns the list unchanged in a
 * TaskResult. No filtering, defaults or parameters are involved.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.notifications.OtmmNotification;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.List;

/**
 * Task class used to retrieve all OTMMNotifications.
 */
public class RetrieveAllOtmmNotificationsTask extends TeamsTask<List<OtmmNotification>> {
	
	/**
	 * The task has no constructor arguments, so there is nothing to check.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {	
	}

	protected TaskResult<List<OtmmNotification>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		TaskResult<List<OtmmNotification>> taskResult = new TaskResult<List<OtmmNotification>>();
		List<OtmmNotification> otmmNotifications =  
			OtmmNotificationStorageManager.getInstance().
				retrieveAllOtmmNotifications(request.getStorageContext());
		// The list from storage is passed straight through.
		taskResult.setResultObject(otmmNotifications);
		return taskResult;
	}
}

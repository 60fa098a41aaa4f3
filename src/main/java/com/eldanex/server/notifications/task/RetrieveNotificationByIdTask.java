/*
 * Fetches the edit info for one notification from the storage manager, keyed by the id given to
 * the constructor. The value is passed back in a TaskResult without change.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.EditNotificationInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

/**
 * Task class used to retrieve a notifications by id.
 */
public class RetrieveNotificationByIdTask extends TeamsTask<EditNotificationInfo> {
	
	/**
	 * Key passed unchanged to the storage lookup. Validation does not check it for null.
	 */
	private TeamsIdentifier id;
	
	public RetrieveNotificationByIdTask(TeamsIdentifier id) {
		this.id = id;
	}

	/**
	 * Has no checks, so a null id reaches the storage call as it is.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {	
	}

	protected TaskResult<EditNotificationInfo> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		TaskResult<EditNotificationInfo> taskResult = new TaskResult<EditNotificationInfo>();
		// Whatever the storage manager returns, including null, becomes the result object.
		EditNotificationInfo editNotificationInfo =  
			OtmmNotificationStorageManager.getInstance().
				retrieveEditNotificationInfoByNotificationId(id, request.getStorageContext());
		taskResult.setResultObject(editNotificationInfo);
		return taskResult;
	}
}

/*
 * Fetches the tokens attached to one notification id through the storage manager singleton and
 * returns the list as the task result. Validation is empty, so the id is never checked before the
 * query.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationToken;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.List;

public class RetrieveTokensByNotificationIdTask extends TeamsTask<List<OtmmNotificationToken>> {

	/**
	 * This is the only query key, set once at construction and read by executeTask.
	 */
	private TeamsIdentifier notificationId;

	public RetrieveTokensByNotificationIdTask(TeamsIdentifier notificationId) {
		this.notificationId = notificationId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// do nothing for now
	}

	@Override
	protected TaskResult<List<OtmmNotificationToken>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult<List<OtmmNotificationToken>> taskResult = new TaskResult<List<OtmmNotificationToken>>();
		List<OtmmNotificationToken> otmmNotificationTokens = OtmmNotificationStorageManager.getInstance()
				.retrieveTokensByNotificationId(notificationId, request.getStorageContext());

		// The list from storage is handed back directly, without filtering, copying or a null
		// check.
		taskResult.setResultObject(otmmNotificationTokens);

		return taskResult;
	}

}

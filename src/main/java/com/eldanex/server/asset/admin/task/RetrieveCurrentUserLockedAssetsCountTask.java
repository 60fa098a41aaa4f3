/*
 * Counts the assets locked for the caller. executeTask asks the AssetEntityStorageManager
 * singleton for a count scoped by the session and the request's storage context, logs it and wraps
 * it in a TaskResult. The task keeps no fields of its own, so an instance carries no parameters
 * between calls.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveCurrentUserLockedAssetsCountTask extends
		TeamsTask<Integer> {

	private static final Log log = LogFactory
			.getLog(RetrieveCurrentUserLockedAssetsCountTask.class);

	/**
	 * No checks are made here, because the only inputs are the session and the request, and both
	 * go straight to the storage manager.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>RetrieveCurrentUserLockedAssetsCountTask : executeTask()");

		Integer count = AssetEntityStorageManager.getInstance().retrieveCurrentUserLockedAssetsCount(session, request.getStorageContext());

		log
				.debug("Total number of eligible locked assets  are "
						+ count);

		TaskResult<Integer> result =  new TaskResult<Integer>();
		result.setResultObject(count);

		log.trace("<<RetrieveCurrentUserLockedAssetsCountTask : executeTask()");
		return result;

	}

}

/*
 * Removes the stored recent-access records for one asset identifier and reports true. The
 * constructor captures the identifier, validation rejects a null one, and execution hands it to
 * the shared storage manager along with the request's storage context.
 */
package com.eldanex.server.recent.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.recent.entity.RecentAccessObjectEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes recent access objects by assetIdentifier
 */
public class DeleteRecentAccessObjectsTask extends TeamsTask<Boolean> {
	private static final Log log = LogFactory.getLog(DeleteRecentAccessObjectsTask.class);

	/**
	 * Set only by the constructor; there is no setter, so each task instance deletes for exactly
	 * one identifier.
	 */
	private AssetIdentifier assetIdentifier;

	/**
	 * Deletes recent access objects by assetIdentifier
	 * 
	 * @param assetIdentifier asset identifier
	 */
	public DeleteRecentAccessObjectsTask(AssetIdentifier assetIdentifier) {
		this.assetIdentifier = assetIdentifier;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

		assertParameterNotNull("assetIdentifier", assetIdentifier);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

		log.trace(">>executeTask()");

		// The storage manager is a shared singleton rather than a per-task object.
		RecentAccessObjectEntityStorageManager recentAccessObjectEntityStorageManager = RecentAccessObjectEntityStorageManager.getInstance();

		// delete
		recentAccessObjectEntityStorageManager.deleteRecentAccessObjects(assetIdentifier,
				taskRequest.getStorageContext());

		// The result is true whenever the delete call returns; a failure in that call leaves this
		// method as an exception, not as a false result.
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(true);

		log.trace("<<executeTask()");
		return taskResult;
	}
}

/*
 * Counts locked assets that match a LockedAssetsCriteria. The criteria is fixed at construction
 * and checked by validateRequestAndParameters. It is then passed, with the session and storage
 * context, to the storage manager, and executeTask wraps the returned count in a TaskResult.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveLockedAssetsCountByCriteriaTask extends
		TeamsTask<Integer> {

	private static final Log log = LogFactory
			.getLog(RetrieveLockedAssetsCountByCriteriaTask.class);

	/**
	 * The criteria is held by reference, so changes the caller makes to it before execution are
	 * seen by both validation and the query.
	 */
	private LockedAssetsCriteria lockedAssetsCriteria;

	public RetrieveLockedAssetsCountByCriteriaTask(
			LockedAssetsCriteria lockAssetsCriteria) {
		this.lockedAssetsCriteria = lockAssetsCriteria;
	}

	/**
	 * A null criteria skips validation entirely and is passed on as null to the storage manager. A
	 * non-null one must pass its own validate(), and any exception from it ends this method.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// validate the locked asset criteria
		if (lockedAssetsCriteria != null) {
			lockedAssetsCriteria.validate();
		}
	}

	protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log
				.trace(">>RetrieveLockedAssetsCountByCriteriaTask : executeTask()");

		Integer count = AssetEntityStorageManager.getInstance()
				.retrieveLockedAssetsCountByCriteria(lockedAssetsCriteria,
						session, request.getStorageContext());

		log
				.debug("Total number of locked assets  are "
						+ count);

		TaskResult<Integer> result =  new TaskResult<Integer>();
		result.setResultObject(count);

		log
				.trace("<<RetrieveLockedAssetsCountByCriteriaTask : executeTask()");
		return result;

	}

}

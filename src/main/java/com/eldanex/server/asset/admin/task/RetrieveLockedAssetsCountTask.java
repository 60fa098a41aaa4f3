/*
 * Counts locked assets, either with a caller-supplied LockedAssetsCriteria or with a default one.
 * The no-argument constructor builds a criteria that permits seeing other users' locked assets.
 * executeTask passes the criteria, with the session and storage context, to the storage manager
 * and wraps the count in a TaskResult.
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

public final class RetrieveLockedAssetsCountTask extends
		TeamsTask<Integer> {

	private static final Log log = LogFactory
			.getLog(RetrievePagedLockedAssetsTask.class);

	private LockedAssetsCriteria criteria = null;

	/**
	 * In the default criteria only the allowed-to-view-other-users flag is set, and every other
	 * setting keeps its LockedAssetsCriteria default.
	 */
	public RetrieveLockedAssetsCountTask() {
		criteria = new LockedAssetsCriteria();
		criteria.setAllowedToViewOtherUserLockedAssets(true);
	}

	/**
	 * The criteria is stored as given and validate() is never called on it, so a null criteria
	 * reaches the storage manager as null.
	 */
	public RetrieveLockedAssetsCountTask(LockedAssetsCriteria criteria) {
		this.criteria = criteria;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveLockedAssetsCountTask : executeTask()");

		Integer count = AssetEntityStorageManager.getInstance()
				.retrieveLockedAssetsCount(session, criteria, request.getStorageContext());

		log
				.debug("Total number of eligible locked assets  are "
						+ count);

		TaskResult<Integer> result =  new TaskResult<Integer>();
		result.setResultObject(count);

		log.trace("<<RetrieveLockedAssetsCountTask : executeTask()");
		return result;

	}

}

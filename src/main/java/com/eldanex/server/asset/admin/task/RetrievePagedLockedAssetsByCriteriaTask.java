/*
 * Fetches one page of locked assets that match a LockedAssetsCriteria and returns them as Asset
 * objects. The criteria, page index and page size are fixed at construction, and
 * validateRequestAndParameters checks a non-null criteria. executeTask passes everything, with the
 * session and storage context, to the storage manager and unwraps each AssetEntity.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.LockedAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrievePagedLockedAssetsByCriteriaTask extends
		TeamsTask<List<Asset>> {

	private static final Log log = LogFactory
			.getLog(RetrievePagedLockedAssetsByCriteriaTask.class);

	private int pageIndex;

	private int pageSize;

	private LockedAssetsCriteria lockAssetsCriteria;

	public RetrievePagedLockedAssetsByCriteriaTask(
			LockedAssetsCriteria lockAssetsCriteria, int pageIndex, int pageSize) {
		this.lockAssetsCriteria = lockAssetsCriteria;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	/**
	 * A null criteria skips validation and is passed on as null. If validate() fails, this method
	 * ends with its exception.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// validate the locked asset criteria
		if (lockAssetsCriteria != null) {
			lockAssetsCriteria.validate();
		}
	}

	protected TaskResult<List<Asset>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrievePagedLockedAssetsByCriteriaTask : executeTask()");

		// This storage call takes its arguments in a different order from the other locked-asset
		// queries: criteria, page index and page size come before the session.
		AssetEntity[] assets = AssetEntityStorageManager.getInstance()
				.retrieveLockedPagedAssetsByCriteria(lockAssetsCriteria, pageIndex, pageSize, session, request.getStorageContext());

		List<Asset> assetList = new ArrayList<Asset>();
		// A null or empty array gives an empty list rather than null. Otherwise each entity
		// contributes its Asset in array order.
		if (assets != null && assets.length > 0) {
			for (int i = 0; i < assets.length; i++) {
				assetList.add(assets[i].getAsset());
			}
		}

		log
				.debug("Number of locked assets in page " + pageIndex
						+ " are " + assetList.size());

		TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();
		result.setResultObject(assetList);

		log
				.trace("<<RetrievePagedLockedAssetsByCriteriaTask : executeTask()");
		return result;

	}
}

/*
 * Fetches one page of locked assets, optionally filtered by a LockedAssetsCriteria, and returns
 * them as Asset objects. The constructors fix the criteria, page number and page size. executeTask
 * hands these, with the session and storage context, to the storage manager and unwraps each
 * returned AssetEntity into its Asset.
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

public final class RetrievePagedLockedAssetsTask extends
		TeamsTask<List<Asset>> {

	private static final Log log = LogFactory
			.getLog(RetrievePagedLockedAssetsTask.class);

	int pageNumber;

	int pageSize;

	/**
	 * This stays null when the task is built with the two-argument constructor. Unlike the count
	 * task's default constructor, no default criteria is created, so null reaches the storage
	 * manager.
	 */
	private LockedAssetsCriteria lockedAssetsCriteria = null;

	public RetrievePagedLockedAssetsTask(int pageNumber, int pageSize) {
		lockedAssetsCriteria = null;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	public RetrievePagedLockedAssetsTask(LockedAssetsCriteria lockedAssetsCriteria, int pageNumber, int pageSize) {
		this.lockedAssetsCriteria = lockedAssetsCriteria;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	/**
	 * There is no validation here, and the criteria's validate() is not called even when a
	 * criteria is supplied.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	protected TaskResult<List<Asset>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrievePagedLockedAssetsTask : executeTask()");

		AssetEntity[] assets = AssetEntityStorageManager.getInstance().retrieveLockedPagedAssets(session, lockedAssetsCriteria, pageNumber, pageSize, request.getStorageContext());

		List<Asset> assetList = new ArrayList<Asset>();

		// A null or empty array gives an empty list, and a page of 10 entities gives 10 assets in
		// the same order.
		if (assets != null && assets.length > 0) {
			for (int i = 0; i < assets.length; i++) {
				assetList.add(assets[i].getAsset());
			}
		}

		log.debug("Number of eligible locked assets in page " + pageNumber
				+ " are " + assetList.size());

		TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();
		result.setResultObject(assetList);

		log.trace("<<RetrievePagedLockedAssetsTask : executeTask()");
		return result;

	}

}

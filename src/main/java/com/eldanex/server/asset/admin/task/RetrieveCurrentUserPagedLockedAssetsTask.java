/*
 * Fetches one page of the caller's locked assets and returns them as a list of Asset objects. Page
 * number, page size and optional sort options are fixed at construction. executeTask passes them,
 * with the session and storage context, to the storage manager, then unwraps each returned
 * AssetEntity into its Asset.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.LockedAssetsSortOptions;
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

public final class RetrieveCurrentUserPagedLockedAssetsTask extends
		TeamsTask<List<Asset>> {

	private static final Log log = LogFactory
			.getLog(RetrieveCurrentUserPagedLockedAssetsTask.class);

	int pageNumber;

	int pageSize;

	/**
	 * Null means no sort options are passed, and the two-argument constructor leaves it null.
	 */
	private LockedAssetsSortOptions lockedAssetsSortOptions = null;

	public RetrieveCurrentUserPagedLockedAssetsTask(int pageNumber, int pageSize) {
		lockedAssetsSortOptions = null;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	public RetrieveCurrentUserPagedLockedAssetsTask(LockedAssetsSortOptions lockedAssetsSortOptions, int pageNumber, int pageSize) {
		this.lockedAssetsSortOptions = lockedAssetsSortOptions;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	protected TaskResult<List<Asset>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>RetrieveCurrentUserPagedLockedAssetsTask : executeTask()");

		// pageNumber and pageSize get no range check here and reach the storage manager exactly as
		// given.
		AssetEntity[] assets = AssetEntityStorageManager.getInstance().retrieveCurrentUserPagedLockedAssets(session, lockedAssetsSortOptions, pageNumber, pageSize, request.getStorageContext());

		List<Asset> assetList = new ArrayList<Asset>();

		// A null or empty array gives an empty list, so the result object is never null. Otherwise
		// entities map one to one in array order, so 4 entities give a list of 4 assets.
		if (assets != null && assets.length > 0) {
			for (int i = 0; i < assets.length; i++) {
				assetList.add(assets[i].getAsset());
			}
		}

		log.debug("Number of eligible locked assets in page " + pageNumber
				+ " are " + assetList.size());

		TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();
		result.setResultObject(assetList);

		log.trace("<<RetrieveCurrentUserPagedLockedAssetsTask : executeTask()");
		return result;

	}

}

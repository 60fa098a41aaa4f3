/*
 * Lists the latest version of each asset in a creative review, in the review's stored order. Asset
 * rows come from the storage manager, sorted on an optional field drawn from a fixed list. Their
 * ids are then loaded through RetrieveAssetsForContextTask, so only assets the effective session
 * can retrieve remain, and each remaining asset's history supplies its first successful id. The
 * effective session is the review's proxy session when one exists, otherwise the caller's, and it
 * is used for both retrievals.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.sun.java.util.collections.Arrays;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a task for retrieving the latest versions of the assets in a given Review, ordered on an optional sort field
 */
public class GetReviewAssetsTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(GetReviewAssetsTask.class);

	private TeamsIdentifier _reviewId;
	private String _sortField;
	private boolean _sortAscending;

	/**
	 * constructor for GetReviewAssetsTask
	 * 
	 * @param creativeReviewId
	 *            Review id
	 * @param sortField
	 *            field to sort on, may be null
	 * @param sortAscending
	 *            sort direction
	 */
	public GetReviewAssetsTask(TeamsIdentifier creativeReviewId, String sortField, boolean sortAscending) {
		_reviewId = creativeReviewId;
		_sortField = sortField;
		_sortAscending = sortAscending;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// validate the review id and sort field
		String[] validFields = { "dueDate", "statusId", "name", "mimeType", "dateImported", "creatorId" };
		super.assertParameterNotNull("creativeReviewId", _reviewId);

		// A null sort field skips the check and is passed on to the storage manager as is. Any
		// other value must equal one of the six listed names exactly, case included, so "Name" is
		// rejected while "name" passes.
		if (_sortField != null) {
			super.assertParameter("sortField", Arrays.asList(validFields).contains(_sortField), "Invalid sort field specified.");
		}
	}

	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<CreativeReviewAssetEntity> assetEntityList = null;
		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();

		log.trace(">>>ExecuteTask. GetReviewAssetsTask");
		SecuritySession proxySession = null;

		TaskResult<List<AssetIdentifier>> taskResult = new TaskResult<List<AssetIdentifier>>();

		// get all assetids in the review.
		assetEntityList = CreativeReviewStorageManager.getInstance().getReviewAssetList(_reviewId, _sortField, _sortAscending, request.getStorageContext());

		// generate ids
		AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();

		// temp keeps the review's asset ids in storage order and is reused below to restore that
		// order after retrieval.
		List<TeamsIdentifier> temp = new ArrayList<TeamsIdentifier>();
		for (CreativeReviewAssetEntity elem : assetEntityList) {
			temp.add(elem.getAssetId());
		}
		assetIdSelectionContext.setAssetIds(temp);

		// get the proxy session for the review, if any
		proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_reviewId, request, session);

		// retrieve assets for current user
		AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
		// The two Long arguments are 0 and the number of review ids, for example 0 and 5 for a
		// review holding five assets.
		RetrieveAssetsForContextTask retrieveAssetsTask = new RetrieveAssetsForContextTask(assetIdSelectionContext, null, new Long(0), new Long(temp.size()), assetDataLoadRequest);
		TaskResult<AssetList> assetResult = null;

		// When the review has a proxy session, it replaces the caller's session for retrieval, so
		// which assets come back depends on that session rather than on the user's.
		if (proxySession != null) {
			assetResult = retrieveAssetsTask.execute(request, proxySession);
		} else {
			assetResult = retrieveAssetsTask.execute(request, session);
		}

		AssetList assetArrayForCurUser = assetResult.getResultObject();
		List<Asset> assetsListForCurUser = assetArrayForCurUser.getAssets();

		// keep the review order, skipping assets the user cannot retrieve
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		// The outer loop walks the review order and the inner loop walks the retrieved assets, so
		// the output follows storage order whatever order retrieval returns. An id missing from
		// the retrieval is dropped, null entries are skipped, and break keeps one entry per review
		// row; the cost is review size times retrieved size.
		for (TeamsIdentifier id : temp) {
			for (Asset asset : assetsListForCurUser) {
				if (asset != null && asset.getAssetId().equalsId(id)) {
					assetIds.add(asset.getAssetId());
					break;
				}
			}
		}

		// get latest version for each asset.
		for (AssetIdentifier assetId : assetIds) {
			// get latest version for the asset id.
			RetrieveAssetHistoryTask retrieveHistoryTask;
			retrieveHistoryTask = new RetrieveAssetHistoryTask(assetId, false, false);
			TaskResult<BulkAssetResult> result = null;
			if (proxySession != null) {
				result = retrieveHistoryTask.execute(request, proxySession);
			} else {
				result = retrieveHistoryTask.execute(request, session);
			}
			BulkAssetResult assetRes = result.getResultObject();
			List<AssetIdentifier> idList = assetRes.getListOfSuccessfulAssetId();
			// An asset whose history yields no successful id is left out, so the result can be
			// shorter than assetIds. Otherwise element 0 is taken as its latest version.
			if (idList.size() > 0) {
				assetIdList.add(idList.get(0));
			}
		}

		// The result holds the ids from the history lookups, which may differ from the asset ids
		// stored on the review.
		taskResult.setResultObject(assetIdList);
		log.trace("<<<ExecuteTask. GetReviewAssetsTask");
		return taskResult;
	}
}

/*
 * Reports the approval state of one asset within a creative review as an Integer-keyed map of
 * ReviewAssetApprovalInfo. executeTask switches to a proxy session when VerifyCreativeReviewAdmin
 * returns one and loads the asset. It then finds the version recorded in the review for the
 * asset's original and loads all versions of that original. The matching version and the full list
 * go to CreativeReviewAssetUtil, which builds the map. Each early exit returns an empty map, never
 * a null result object.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewAssetUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetReviewUserAssetStatusTask extends TeamsTask<Map<Integer, ReviewAssetApprovalInfo>>
{
	private static final Log			log				= LogFactory.getLog(GetReviewUserAssetStatusTask.class);

	private TeamsIdentifier			_reviewId;
	private UserIdentifier			_userId;
	/**
	 * May name any version of the asset; matching against the review goes through its original
	 * asset id.
	 */
	private AssetIdentifier			_assetId;

	public GetReviewUserAssetStatusTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, AssetIdentifier assetId)
	{
		_reviewId = creativeReviewId;
		_userId = userId;
		_assetId = assetId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("userId", _userId);
		super.assertParameterNotNull("assetId", _assetId);
	}

	@Override
	protected TaskResult<Map<Integer, ReviewAssetApprovalInfo>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. GetReviewUserAssetStatusTask");

		TaskResult<Map<Integer, ReviewAssetApprovalInfo>> taskResult = new TaskResult<Map<Integer, ReviewAssetApprovalInfo>>();
		Map<Integer, ReviewAssetApprovalInfo> approvalStateMap = new HashMap<Integer, ReviewAssetApprovalInfo>();

		// Every lookup below uses activeSession, so a proxy session, when one is returned,
		// replaces the caller's session for all of them.
		SecuritySession activeSession = session;

		// Check to see if we need to proxy this
		SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_reviewId, request, session);
		if (proxySession != null)
		{
			activeSession = proxySession;
		}

		// Get the asset
		Asset asset = null;
		AssetIdentifier[] assetIds = new AssetIdentifier[1];
		assetIds[0] = _assetId;
		AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().retrieveViewableAssetsById(request.getStorageContext(), assetIds, activeSession);
		// An asset the session cannot view, or one that does not exist, leaves asset null and ends
		// the task with an empty map.
		if(assetEntities != null && assetEntities.length>0 && assetEntities[0] != null)
		{
			asset = assetEntities[0].getAsset();
		}
		if (asset == null)
		{
			taskResult.setResultObject(approvalStateMap);
			return taskResult;
		}

		// Check if the review has any assets
		Integer reviewVersion = null;
		List<CreativeReviewAssetEntity> reviewAssetList = CreativeReviewStorageManager.getInstance().getReviewAssetList(_reviewId, "name", true,
				request.getStorageContext());
		if (reviewAssetList == null || reviewAssetList.isEmpty())
		{
			taskResult.setResultObject(approvalStateMap);
			return taskResult;
		}

		// Get the review version
		TeamsIdentifier originalId = asset.getOriginalAssetId();
		// Review entries hold original asset ids. For example, asset A with original O and an
		// entry for O at version 3 gives reviewVersion 3; only the first matching entry counts.
		for (CreativeReviewAssetEntity reviewAsset : reviewAssetList)
		{
			if (originalId.equals(reviewAsset.getAssetId()))
			{
				reviewVersion = reviewAsset.getVersion();
				break;
			}
		}
		// The asset's original is not in this review, so there is no approval state to report.
		if (reviewVersion == null)
		{
			taskResult.setResultObject(approvalStateMap);
			return taskResult;
		}

		// Get asset list for version map
		// ------------------------------------
		List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();
		originalIdList.add(originalId);

		BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdList);
		TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request, activeSession);
		Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();

		// Find the specified version in the version map
		// --------------------------------------------
		Asset initialReviewAsset = null;
		// Continuing the example, the entity whose asset version equals 3 becomes
		// initialReviewAsset, even if versions 4 and 5 of O also exist.
		List<AssetEntity> versionList = versionMap.get(originalId);
		if (versionList != null)
		{
			findVersion: for (AssetEntity version : versionList)
			{
				if (reviewVersion.intValue() == version.getAsset().getVersion())
				{
					initialReviewAsset = version.getAsset();
					break findVersion;
				}
			}
		}

		// If the recorded version is not among the retrieved versions, the empty map created above
		// is returned.
		if (initialReviewAsset != null)
		{
			// Replaces the empty map with the utility's result, built from every retrieved version
			// of the original and the version recorded in the review.
			approvalStateMap = CreativeReviewAssetUtil.getReviewAssetApprovalInfoMap(versionList, initialReviewAsset, _reviewId, request.getStorageContext(),
					activeSession);
		}

		log.trace("<<<ExecuteTask. GetReviewUserAssetStatusTask");
		taskResult.setResultObject(approvalStateMap);
		return taskResult;
	}
}

/*
 * Removes assets from a creative review and, unless event sending is suppressed, announces the
 * removal. executeTask requires the session user to be a review admin and rewrites each given
 * asset id in place to its original asset id. It then passes that rewritten list both to
 * removeAssetsFromReview and to the removal event. The result object is the review id.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveAssetsFromReviewTask extends TeamsTask
{
	private static final Log				log						= LogFactory.getLog(RemoveAssetsFromReviewTask.class);

	private TeamsIdentifier       _reviewId;
	/**
	 * Overwritten element by element during executeTask, so the caller's list must be mutable, and
	 * it holds original ids afterwards.
	 */
	private List<AssetIdentifier> _assetIds;

	public RemoveAssetsFromReviewTask(TeamsIdentifier creativeReviewId, List<AssetIdentifier> assetIds)
	{
		this._reviewId = creativeReviewId;
		this._assetIds = assetIds;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("assetIds", _assetIds);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. RemoveAssetsFromReview");

		// Checked with the caller's own user id rather than a proxy session; a non-admin gets the
		// not-authorized error before anything is changed.
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
		if (!isAdmin) throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
		TaskResult taskResult = new TaskResult();

		// Swap asset ids to original ids
		for (int i = 0; i < _assetIds.size(); i++)
		{
			CreativeReviewAssetEntity creativeReviewAssetEntity = new CreativeReviewAssetEntity();
			AssetIdentifier assetId = _assetIds.get(i);
			// Null entries are skipped and stay null in the list given to storage and to the
			// event.
			if (assetId == null) continue;
			AssetIdentifier[] assetIdentifiers = new AssetIdentifier[1];
			assetIdentifiers[0] = assetId;
			// For a requested version id V of original O, the entity whose id equals V supplies
			// O's id, which replaces V as a new AssetIdentifier. If no entity matches, the entry
			// is left as given.
			AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsForAssets(assetIdentifiers, request.getStorageContext(), session);
			for (AssetEntity asset : assetEntities)
			{
				Asset currentAsset = asset.getAsset();
				if (currentAsset.getAssetId().equalsId(assetId))
				{
					_assetIds.set(i, new AssetIdentifier(currentAsset.getOriginalAssetId().getId()));
					break;
				}
			}
		}

		// DELETE ASSETS
		CreativeReviewStorageManager.getInstance().removeAssetsFromReview(_reviewId, _assetIds, request.getStorageContext());

		taskResult.setResultObject(_reviewId);

		// Send Event
		CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(
				_reviewId, session.getUserId(), request.getStorageContext());
		if (!request.isEventSendingSuppressed())
		{
			// Send Event
			CreativeReviewEventUtil.sendRemovedAssetsFromReviewEvent(_assetIds, _reviewId, review.getCreativeReview().getName(), session);
		}


		log.trace("<<<ExecuteTask. RemoveAssetsFromReview");
		return taskResult;
	}
}

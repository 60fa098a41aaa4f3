package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.AddAssetsToReviewResponse;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is task for adding the assets into creative review operation across latest and all versions
 * 
 * @tag CreativeReviews
 */
public class AddAssetsToReviewTask extends TeamsTask<List<AssetIdentifier>> {
	private static final Log log = LogFactory.getLog(AddAssetsToReviewTask.class);
	private TeamsIdentifier _reviewId;
	private SelectionContext _selectionContext;
	private List<AssetIdentifier> _assetIds;

	/**
	 * Initializes a new TeamsTask<List<AssetIdentifier>> object with the required paramters
	 * 
	 * @param creativeReviewId
	 *            The ID of the creative review to add assets into
	 * @param selection
	 *            The selection context resolving the assets to add
	 */

	public AddAssetsToReviewTask(TeamsIdentifier creativeReviewId, SelectionContext selection) {
		_reviewId = creativeReviewId;
		_selectionContext = selection;
		_assetIds = null;
	}

	/**
	 * Validate parameters for the AddAssetsToReviewTask object
	 * 
	 * @throws BaseTeamsException
	 *             When a required parameter is missing
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("selectionContext", _selectionContext);
	}

	/**
	 * Main method of the task for add assets into creative review operation
	 * It checks that user is creative admin or not. Assets that are deleted, belong to model participant
	 * or are clips are reported as failed; assets already in the review are skipped
	 * @return The response listing the successfully added and the failed asset ids
	 * @throws BaseTeamsException
	 *             If adding these asset ids operation fails
	 */

	@Override
	protected TaskResult<AddAssetsToReviewResponse> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. AddAssetsToReviewTask");
		List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>(), failedAssetIdList = new ArrayList<AssetIdentifier>();
		
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
		if (!isAdmin) {
			throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
		}
		SelectionContextTask selConTask = new SelectionContextTask(_selectionContext);
		@SuppressWarnings("unchecked")
		List<TeamsIdentifier> assetIds = selConTask.execute(request, session).getResultObject();
		if (assetIds != null && assetIds.size() > 0) {
			_assetIds = new ArrayList<AssetIdentifier>();
			for (TeamsIdentifier id : assetIds) {
				_assetIds.add(new AssetIdentifier(id.asString()));
			}
		} else {
			log.warn("The selection context doesn't return any assets to add to the creative review with id:" + _reviewId);
			super.assertParameterNotNull("Asset ID list", _assetIds);
		}

		
		CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());
		Date now = new Date();
		List<CreativeReviewAssetEntity> assets = new ArrayList<CreativeReviewAssetEntity>();
		for (int i = 0; i < _assetIds.size(); i++) {
			CreativeReviewAssetEntity assetEntity = null;
			AssetIdentifier assetId = _assetIds.get(i);
			AssetIdentifier[] assetIdentifiers = new AssetIdentifier[1];
			assetIdentifiers[0] = assetId;
			AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().getAllVersionsForAssets(assetIdentifiers, request.getStorageContext(), session);

			for (AssetEntity asset : assetEntities) {
				Asset currentAsset = asset.getAsset();
				if (!currentAsset.getAssetId().equalsId(assetId)) {
					continue;
				} else {
					// Don't add the asset if it is deleted, belongs to model participant or is a clip
					if (currentAsset.isDeleted() || currentAsset.getMetadataModelId().equalsId(new TeamsIdentifier("ELDANEX.MODEL.PARTICIPANT")) ||
							("CLIP".equals(currentAsset.getContentSubType()))) {
						failedAssetIdList.add(currentAsset.getAssetId());
						break;
					} else {
						assetEntity = new CreativeReviewAssetEntity();
						assetEntity.setCreativeReviewId(_reviewId);
						assetEntity.setAssetId(new AssetIdentifier(currentAsset.getOriginalAssetId().getId()));
						assetEntity.setTimestamp(now);
						assetEntity.setVersion(currentAsset.getVersion());
						break;
					}
				}
			}
			if (assetEntity != null) {
				// make the asset the thumbnail of the creative review if none is set yet
				if (review.getCreativeReview().getThumbnailAssetId() == null) {
					SetReviewThumbnailTask setThumbnailTask = new SetReviewThumbnailTask(_reviewId, assetEntity.getAssetId());
					setThumbnailTask.execute(request, session);
				}
				// check if the asset has already been added to this review. if yes, skip it, otherwise add this asset id and the asset entity to the list.
				if (CreativeReviewStorageManager.getInstance().isNotInTheReview(_reviewId, assetEntity.getAssetId(), request.getStorageContext())) {
					assets.add(assetEntity);
					assetIdList.add(assetId);
				}
			}
		}

		CreativeReviewStorageManager.getInstance().addAssetsToReview(assets, request.getStorageContext());

		TaskResult<AddAssetsToReviewResponse> taskResult = new TaskResult<AddAssetsToReviewResponse>();
		AddAssetsToReviewResponse response = new AddAssetsToReviewResponse();
		response.setSuccessFullAssetIds(assetIdList);
		response.setFailedAssetIds(failedAssetIdList);
		
		taskResult.setResultObject(response);

		if (!request.isEventSendingSuppressed()) {
			//send an email only when any valid assets are added to review
			if (assetIdList.size() > 0) {
				CreativeReviewEventUtil.sendAddedAssetsIntoReviewEvent(assetIdList, _reviewId, review.getCreativeReview().getName(), review.getCreativeReview().getDueDate(), session);
			}
		}

		log.trace("<<<ExecuteTask. AddAssetsToReviewTask");
		return taskResult;
	}
}

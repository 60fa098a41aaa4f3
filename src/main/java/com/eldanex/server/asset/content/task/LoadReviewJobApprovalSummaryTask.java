/*
 * Attaches review-job approval summaries to asset entities in place and sets the in-review flag on
 * folders. executeTask walks the assets once: container entities get their flag from the review
 * job storage manager, and other assets are collected with their original ids only when a review
 * job id is set. Those ids are narrowed to the ones the review job lists, their versions are
 * fetched in one batch task, and for each asset a version at or above the review's version number
 * supplies the approval map and comment count. The returned result never carries a value, and
 * failures inside are logged rather than thrown.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalInfo;
import com.eldanex.reviewjob.ReviewJobAssetApprovalSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobAssetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadReviewJobApprovalSummaryTask extends TeamsTask<Boolean> {
	private static final Log log = LogFactory.getLog(LoadReviewJobApprovalSummaryTask.class);

	private AssetEntity[] assets;
	private TeamsIdentifier reviewJobId;

	public LoadReviewJobApprovalSummaryTask(AssetEntity[] assets, TeamsIdentifier reviewJobId) {
		this.setAssets(assets);
		this.reviewJobId = reviewJobId;
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<Boolean> result = new TaskResult<Boolean>();

		try {
			/*
			 * Folders only get their in-review flag. For other assets the
			 * version assigned to the review job is looked up and its approval
			 * info and comment count are set on the asset as a summary.
			 */

			List<AssetEntity> trueAssetList = new ArrayList<AssetEntity>();
			// Filled in step with trueAssetList; original ids are the key used against both the
			// review job's asset list and the version map.
			List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();

			for (AssetEntity asset : assets) {
				// The instanceof test comes before the review job id test, so folders get their
				// flag even when reviewJobId is null.
				if (asset instanceof ContainerEntity) {
					boolean hasReview = ReviewJobStorageManager.getInstance().folderHasCreativeReview(
							asset.getAsset().getAssetId(), request.getStorageContext());
					Container container = (Container) asset.getAsset();
					container.setInReview(hasReview);
				} else if (reviewJobId != null) {
					trueAssetList.add(asset);
					originalIdList.add(asset.getOriginalUoiId());
				}
			}

			if (!trueAssetList.isEmpty()) {
				List<ReviewJobAssetEntity> reviewAssetList = ReviewJobStorageManager.getInstance()
						.retrieveAssetsByReviewJobId(reviewJobId, request.getStorageContext());
				// Returning here leaves non-folder assets without a summary; folders were already
				// flagged by the loop above.
				if (reviewAssetList == null || reviewAssetList.isEmpty()) {
					return result;
				}
				// If the review job lists the same original id twice, the later entry's version
				// overwrites the earlier one.
				Map<TeamsIdentifier, Integer> reviewOriginalIdVersionNumberMap = new HashMap<TeamsIdentifier, Integer>();
				for (ReviewJobAssetEntity reviewAsset : reviewAssetList) {
					reviewOriginalIdVersionNumberMap.put(reviewAsset.getOriginalId(), reviewAsset.getVersion());
				}
				List<TeamsIdentifier> filteredOriginalIdList = new ArrayList<TeamsIdentifier>();
				for (TeamsIdentifier originalId : originalIdList) {
					if (reviewOriginalIdVersionNumberMap.containsKey(originalId)) {
						filteredOriginalIdList.add(originalId);
					}
				}
				// Returning here means BatchRetrieveAssetVersionsTask is never run with an empty
				// id list.
				if (filteredOriginalIdList.isEmpty()) {
					return result;
				}

				BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(
						filteredOriginalIdList);
				TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask
						.execute(request, session);
				Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();

				for (AssetEntity trueAsset : trueAssetList) {
					Asset reviewAsset = null;

					// An asset with no version list here gets no summary, because reviewAsset
					// stays null.
					List<AssetEntity> versionList = versionMap.get(trueAsset.getOriginalUoiId());
					if (versionList != null) {
						Integer versionNumberAssignedToReview = reviewOriginalIdVersionNumberMap.get(trueAsset
								.getOriginalUoiId());
						if (versionNumberAssignedToReview != null) {
							// first version not older than the one assigned to the review
							for (AssetEntity version : versionList) {
								// The first version in list order that is not older wins; for
								// example, with version 3 assigned and a list of versions 1, 2, 4,
								// 5, the checks 3<=1 and 3<=2 fail and 3<=4 picks version 4.
								if (versionNumberAssignedToReview <= version.getAsset().getVersion()) {
									reviewAsset = version.getAsset();
									break;
								}
							}
						}
					}
					if (reviewAsset != null) {
						Map<Integer, ReviewJobAssetApprovalInfo> approvalInfoMap = ReviewJobAssetUtil
								.getReviewAssetApprovalInfoMap(versionList, reviewAsset, reviewJobId,
										request.getStorageContext(), session);
						List<ReviewJobAssetApprovalSummary> reviewApprovalSummaryList = new ArrayList<ReviewJobAssetApprovalSummary>();
						ReviewJobAssetApprovalSummary reviewSummary = new ReviewJobAssetApprovalSummary();
						reviewSummary.setReviewJobId(reviewJobId);
						// A null or empty approval map leaves the summary's version map unset
						// instead of storing an empty one.
						if (approvalInfoMap != null && !approvalInfoMap.isEmpty()) {
							reviewSummary.setReviewApprovalVersionMap(approvalInfoMap);
						}
						Integer commentCount = ReviewJobAssetUtil.getReviewAssetApprovalCommentCount(reviewAsset,
								reviewJobId, request.getStorageContext(), session);
						reviewSummary.setCommentCount(commentCount);

						reviewApprovalSummaryList.add(reviewSummary);
						// The summary is set on the asset's own Asset object as a one-element
						// list.
						trueAsset.getAsset().setReviewAssetApprovalSummaryCollection(reviewApprovalSummaryList);
					}
				}
			}

		} catch (BaseTeamsException bte) {
			// Assets handled before the failure keep their flags and summaries, later ones get
			// none, and the caller still receives the empty result.
			log.error("Failed to load review information for assets", bte);
		}

		log.trace("<<executeTask()");

		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");
		// Only the assets are checked; a null reviewJobId is allowed and then only folders are
		// processed.
		if (assets == null) {
			throw new BaseTeamsException("message.error.default", "Assets cannot be null.");
		}
	}

	public void setAssets(AssetEntity[] assets) {
		this.assets = assets;
	}

}

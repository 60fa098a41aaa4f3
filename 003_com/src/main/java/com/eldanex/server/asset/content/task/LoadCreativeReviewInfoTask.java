/*
 * Marks review state on a batch of assets. Container entities get an in-review flag from the
 * review storage manager. Other assets, when a review id was given, get a one-entry review info
 * list holding the current user's approval status for that asset in that review. A
 * BaseTeamsException raised during the loop is logged, not rethrown.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.creativereview.CreativeReviewInfo;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.task.GetReviewUserAssetStatusTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadCreativeReviewInfoTask extends TeamsTask<Boolean>{

	private static final Log log = LogFactory.getLog(LoadCreativeReviewInfoTask.class);

	private AssetEntity[] assets;
	private TeamsIdentifier creativeReviewId;

	/**
	 * The constructor stores the array through the same setter callers use; creativeReviewId may
	 * be null.
	 */
	public LoadCreativeReviewInfoTask(AssetEntity[] assets, TeamsIdentifier creativeReviewId){
		setAssets(assets);
		this.creativeReviewId = creativeReviewId;
	}


	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult result = new TaskResult();
		boolean hasReview = false;
		try{
			for(AssetEntity asset :assets){
				if(asset instanceof ContainerEntity){
					// hasReview is reassigned for each container, so each flag reflects only that
					// container's own lookup.
					hasReview = CreativeReviewStorageManager.getInstance().hasCreativeReview(asset.getAsset().getAssetId(), request.getStorageContext());
					Container container = (Container)asset.getAsset();
					// The cast relies on a ContainerEntity's asset being a Container.
					container.setInReview(hasReview);
				}else{
					List<CreativeReviewInfo> reviewsInfo = new ArrayList<CreativeReviewInfo>();
					// Without a review id, non-container assets are left unchanged.
					if(this.creativeReviewId!=null){
						GetReviewUserAssetStatusTask userAssetReviewStatusTask = new GetReviewUserAssetStatusTask(this.creativeReviewId, session.getUserId(), asset.getAsset().getAssetId());
						TaskResult<Map<Integer,ReviewAssetApprovalInfo>> reviewStatusResult = userAssetReviewStatusTask.execute(request, session);
						Map<Integer,ReviewAssetApprovalInfo> userReviewStatus = reviewStatusResult.getResultObject();
						// A null or empty status map leaves the asset's review collection as it
						// was; otherwise the collection is replaced by a new single-entry list
						// built for this asset.
						if(userReviewStatus!=null&&!userReviewStatus.isEmpty()){
							CreativeReviewInfo reviewContextInfo = new CreativeReviewInfo();
							reviewContextInfo.setReviewId(this.creativeReviewId);
							reviewContextInfo.setUserReviewStatus(userReviewStatus);
							reviewsInfo.add(reviewContextInfo);
							asset.getAsset().setReviewInfoCollection(reviewsInfo);
						}
					}
				}
			}
		}
		catch(BaseTeamsException bte){
			// The catch sits outside the loop, so the first failure skips every later asset while
			// the task still returns normally.
			log.error("Failed to load review information for assets", bte);
		}
		log.trace("<<executeTask()");

		return result;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");
				// Only the array is checked; a null review id is an accepted input.
				if (this.assets==null){
					throw new BaseTeamsException("message.error.default", "Assets cannot be null.");
				}
	}

	/**
	 * Replaces the array, so calling this before execution changes which assets are processed.
	 */
	public void setAssets(AssetEntity[] assets) {
		this.assets = assets;
	}
}

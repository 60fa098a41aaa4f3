/*
 * Collects review data for an asset in a review job: it turns a selection context into asset ids,
 * builds a map from version number to final approval info, and counts the asset's review comments.
 * The approval map depends on the system setting NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW. A value of
 * 1 looks up only the first entry of the version list. A value of 0 looks up every version at or
 * above the review asset's version. Any other value N stops once N approvals have been collected.
 * Every method is static, holds no state and reads through the ReviewJobStorageManager singleton.
 */
package com.eldanex.server.reviewjob.utils;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobAssetApprovalInfo;
import com.eldanex.reviewjob.ReviewJobAssetReviewComment;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReviewJobAssetUtil {
	private static final Log log = LogFactory.getLog(ReviewJobAssetUtil.class);

	/**
	 * Resolves the selection context to the ids of the assets it selects (null when it selects none).
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public static List<AssetIdentifier> retrieveAssetIdListFromContext(SelectionContext selectionContext, TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// The task's result is cast raw to a list of TeamsIdentifier, and each id is then wrapped
		// again as an AssetIdentifier through its string form.
		List<TeamsIdentifier> ids = (List) new SelectionContextTask(selectionContext).execute(request, session).getResultObject();
		if (ids == null || ids.isEmpty())
			return null;
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		for (TeamsIdentifier id : ids)
		{
			assetIds.add(new AssetIdentifier(id.asString()));
		}
		return assetIds;
	}
		
	/**
	 * Builds a map from version number to final approval info for the versions in versionList.
	 * Which versions are included depends on the list order, because the loop stops early and the
	 * setting-1 case reads only index 0, so the list must not be empty in that case.
	 */
	public static Map<Integer, ReviewJobAssetApprovalInfo> getReviewAssetApprovalInfoMap
			(List<AssetEntity> versionList,Asset reviewAsset, TeamsIdentifier reviewJobId,
					StorageContext context, SecuritySession session) throws BaseTeamsException{
		
			Map<Integer, ReviewJobAssetApprovalInfo> approvalInfoMap = new HashMap<Integer, ReviewJobAssetApprovalInfo>();
			
		    // Defaults to 0 when the setting is absent, which means no limit on versions.
		    int numberOfPreviousVersionForReview = SystemSettingTaskHelper.getIntSystemSetting(  "CREATIVEREVIEW",  "VIKI",
		    		 "NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW",  0);
		    
		    
		    // With setting 1, the first list entry is treated as the latest version and is looked
		    // up by asset id, whatever the review asset's version is.
		    if(numberOfPreviousVersionForReview == 1){
		    	Asset latestVersion = versionList.get(0).getAsset();
		    	int latestVersionNumber = latestVersion.getVersion();

		    	ReviewJobAssetApprovalEntity userAssetApprovalEntity = ReviewJobStorageManager.getInstance().getFinalAssetApprovalStatus
		    			(reviewJobId, latestVersion.getAssetId(), null, null, context);

		    	if (userAssetApprovalEntity != null) {
					ReviewJobAssetApprovalInfo approvalInfo = userAssetApprovalEntity.populateObjectFromEntity();					
					approvalInfoMap.put(latestVersionNumber, approvalInfo);
		    	}   
		    	
		    	return approvalInfoMap;
		    }
		
		for(AssetEntity version : versionList){
			// Only versions with a stored approval count toward N. For example, with N=2, versions
			// 5, 4, 3 and review version 3: version 5 has no approval and adds nothing, version 4
			// brings the size to 1 and version 3 to 2, and the next iteration breaks.
			if(numberOfPreviousVersionForReview == 0 || (numberOfPreviousVersionForReview != 0 && 
					approvalInfoMap.size() != numberOfPreviousVersionForReview)){
				if(version.getAsset().getVersion() >= reviewAsset.getVersion()){
					// In this branch the lookup is keyed by original id and version number instead
					// of by asset id.
					ReviewJobAssetApprovalEntity userAssetApprovalEntity = ReviewJobStorageManager.getInstance().getFinalAssetApprovalStatus
							(reviewJobId, null, version.getOriginalUoiId(), version.getAsset().getVersion(), context);
					
					if (userAssetApprovalEntity != null) {
						ReviewJobAssetApprovalInfo approvalInfo = userAssetApprovalEntity.populateObjectFromEntity();
						
						// If two entries share a version number, the later one overwrites the
						// earlier.
						approvalInfoMap.put(version.getAsset().getVersion(), approvalInfo);
					}
				}
			} else{
				break;
			}
		}	
		
		return approvalInfoMap;
	}	
	
	
	/**
	 * Counts the review comments stored for the asset in the job, returning 0 rather than null
	 * when there are none.
	 */
	public static Integer getReviewAssetApprovalCommentCount(Asset reviewAsset,  TeamsIdentifier reviewJobId,
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		Integer commentCount = 0;		
		Boolean sortAscending = null;
		
		List<ReviewJobAssetReviewComment> commentList = ReviewJobStorageManager.getInstance()
				.retrieveAssetReviewCommentsSorted(reviewJobId, reviewAsset.getAssetId(), null, null, null, sortAscending, context);
		
		if(commentList != null && !commentList.isEmpty()){
			commentCount = commentList.size();
		}
		
		return commentCount;
	}
}

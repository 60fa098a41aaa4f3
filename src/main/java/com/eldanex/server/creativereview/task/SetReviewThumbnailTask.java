/*
 * Sets a creative review's thumbnail from an asset given by its id. executeTask first requires the
 * caller to be an admin of the review. It then loads that single asset, under the review's proxy
 * session when one exists and otherwise under the caller's session, and stores the asset's
 * original asset id as the review thumbnail. If the lookup returns a null list or a list whose
 * size is not exactly one, nothing is stored and no error is raised.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetReviewThumbnailTask extends TeamsTask{

	
    /** The log. */
    private static final Log log = LogFactory.getLog(SetReviewThumbnailTask.class);
    
	private TeamsIdentifier _reviewId;
	
	private TeamsIdentifier _assetId;

	public SetReviewThumbnailTask(TeamsIdentifier creativeReviewId, TeamsIdentifier assetId) {
		_reviewId = creativeReviewId;
		_assetId = assetId;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. SetReviewThumbnailTask");
        // The check comes before any lookup, so a non-admin gets the not-authorized error and no
        // asset is read.
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }
        TaskResult result = new TaskResult();
        SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(this._reviewId, request, session);
	   	AssetIdsSelectionContext assetIdSelectionContext= new AssetIdsSelectionContext();
    	// A one-element id list; its size also sets the page length below, so offset 0 with count
    	// 1 fetches at most this asset.
    	List<TeamsIdentifier> temp = new ArrayList();
    	temp.add(_assetId);
    	assetIdSelectionContext.setAssetIds(temp);
    	AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
    	
    
    	// Content info is loaded with the asset, though only its original asset id is read from
    	// the result here.
    	assetDataLoadRequest.setLoadAssetContentInfo(true);
    	
    	RetrieveAssetsForContextTask retrieveAssetsTask = new RetrieveAssetsForContextTask(assetIdSelectionContext, null, new Long(0), new Long(temp.size()), assetDataLoadRequest);

    	TaskResult<AssetList> assetResult =null;
    	// When a proxy session exists, the lookup runs under it rather than under the caller's
    	// session.
    	if(proxySession != null)	
    			assetResult =	retrieveAssetsTask.execute(request,proxySession);
    	else		
    			assetResult =	retrieveAssetsTask.execute(request,session);

    	
    	AssetList assetArrayForCurUser = assetResult.getResultObject();
	    List<Asset>   assetsListForCurUser = assetArrayForCurUser.getAssets();
	    if(assetsListForCurUser != null && assetsListForCurUser.size() == 1)
	    {
        	// The thumbnail is stored as the asset's original id rather than the id passed in, so
        	// any ids whose assets report the same original id give the same thumbnail.
        	TeamsIdentifier originalAssetId = assetsListForCurUser.get(0).getOriginalAssetId();
        	CreativeReviewStorageManager.getInstance().setReviewThumbnail(_reviewId, originalAssetId, request.getStorageContext());
	    }
        
        
        log.trace("<<<ExecuteTask. SetReviewThumbnailTask");
		// Returned with no result object set.
		return result;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		// Both ids are required, and a null in either fails here.
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("assetId", _assetId);
	}
}

/*
 * Builds, for one review, a map from asset version number to the approval details stored for that
 * version of the given asset. It loads the asset's version history, then the full asset records
 * for those history ids, then finds which history id is attached to the review. When
 * getProxySecuritySession returns a session, these three asset reads run under it; otherwise they
 * run under the caller's session. The static preference then decides which versions are reported:
 * only the first returned asset, every version from the review's own version onward, or the first
 * N history entries. A version with no stored approval row is left out of the map.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.creativereview.ReviewApprovalState;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetApprovalEntity;
import com.eldanex.server.creativereview.util.LookupDomainUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Get user approval status of the versions of an asset in a review
 *
 */
public class GetReviewUserAssetStatusTask extends TeamsTask<Map<Integer, ReviewAssetApprovalInfo>>  {

    private static final Log log = LogFactory.getLog(GetReviewUserAssetStatusTask.class);

    private TeamsIdentifier _reviewId;
    private UserIdentifier _userId;
    private AssetIdentifier _assetId;
    /**
     * Read once when the class is initialised, with 0 passed as the fallback value. A value of 1
     * reports only the first returned asset and 0 reports every version at or above the review's
     * version. Any other value N reports the first N history entries, and a negative N reports
     * none because that loop never runs.
     */
    private static int NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW = Preferences.getIntPreference("CREATIVEREVIEW", "VIKI", "NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW", 0);

    /** Constructor */
    public GetReviewUserAssetStatusTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, AssetIdentifier assetId) {

        _reviewId = creativeReviewId;
        _userId = userId;
        _assetId = assetId;
    }

    /**
     * Validates request and parameters for this task.
     * @param request  TaskRequest sent to this task.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // All three ids must be present before executeTask runs; a missing one fails here rather
        // than inside the asset or storage calls.
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("userId", _userId);
        super.assertParameterNotNull("assetId", _assetId);
    }

    /**
     * Main execution point for the task.
     * @param request
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected TaskResult<Map<Integer, ReviewAssetApprovalInfo>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        CreativeReviewUserAssetApprovalEntity assetEntity = null;
        log.trace(">>>ExecuteTask. GetReviewUserAssetStatusTask");

        // A non-null proxy session is used only for the history, bulk asset and single asset reads
        // below. The storage-manager calls use the request's storage context, and the
        // approval-state lookups use the caller's session.
        SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_reviewId, request, session);

        Map<Integer, ReviewAssetApprovalInfo> approvalStateMap = new HashMap<Integer, ReviewAssetApprovalInfo>();

        //Retrieve the asset history, using the proxy session when one is available
        RetrieveAssetHistoryTask retrieveHistoryTask = new RetrieveAssetHistoryTask(_assetId, false, false);
        TaskResult<BulkAssetResult> result = null;
        if (proxySession != null) {
            result = retrieveHistoryTask.execute(request, proxySession);
        } else {
            result = retrieveHistoryTask.execute(request, session);
        }
        BulkAssetResult assetRes = result.getResultObject();
        // Only ids the history call returned successfully are used. Their order drives both the
        // review-match search and the index-based branch further down.
        List<AssetIdentifier> idList = assetRes.getListOfSuccessfulAssetId();

        List<CreativeReviewAssetEntity> assetEntityList = null;
        List<Asset> listOfAssets = new ArrayList<Asset>();
        RetrieveAssetsCriteria retrieveAssetsCriteria = new RetrieveAssetsCriteria(idList.toArray(new AssetIdentifier[0]));
        AssetDataLoadRequest dataLoadRequest = new AssetDataLoadRequest();
        // Content info is requested here, and the same load request is reused when reading the
        // review's own asset version.
        dataLoadRequest.setLoadAssetContentInfo(true);
        Asset assets[] = null;
        if (proxySession != null) {
            assets = AssetServices.getInstance().retrieveAssets(retrieveAssetsCriteria, dataLoadRequest, proxySession);
        } else {
            assets = AssetServices.getInstance().retrieveAssets(retrieveAssetsCriteria, dataLoadRequest, session);
        }

        //get the assets of the review
        assetEntityList = CreativeReviewStorageManager.getInstance().getReviewAssetList(_reviewId, "name", true, request.getStorageContext());
        // Stays null if none of the history ids is among the review's assets.
        AssetIdentifier reviewAssetId = null;
        boolean bFound = false;

        //Id of the selected asset in the review
        for(AssetIdentifier assetId : idList) {

            // The outer loop walks history order and the inner loop walks the review's assets
            // sorted by name, so the first history id that matches any review asset wins. bFound
            // is needed because break only leaves the inner loop.
            for(CreativeReviewAssetEntity reviewAssetEntity : assetEntityList) {

                if(reviewAssetEntity.getAssetId().equals(assetId)) {

                    reviewAssetId = reviewAssetEntity.getAssetId();
                    bFound = true;
                    break;
                }
            }

            if (bFound) {
                break;
            }
        }

        retrieveAssetsCriteria = new RetrieveAssetsCriteria();
        Asset initialReviewAsset = null;
        if (proxySession != null) {
            // Reads the asset version that is attached to the review. Its version number is the
            // lower bound used in the branch for a preference value of 0.
            initialReviewAsset = AssetServices.getInstance().retrieveAsset(reviewAssetId, dataLoadRequest, proxySession);
        } else {
            initialReviewAsset = AssetServices.getInstance().retrieveAsset(reviewAssetId, dataLoadRequest, session);
        }

        TaskResult<Map<Integer, ReviewAssetApprovalInfo>> taskResult = new TaskResult<Map<Integer, ReviewAssetApprovalInfo>>();

        //Get the user's approval status of the latest version in this review.
        if (NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW == 1) {

                int numOfVersions = assets.length;
                // The first element returned by retrieveAssets is taken as the latest version, and
                // only that one version is looked up.
                Asset latestAsset = assets[0];
                int latestVersionNumber = latestAsset.getVersion();

                // Approval rows are keyed by review, asset id and version number. A null result
                // means nothing is stored, and the map stays empty.
                assetEntity = CreativeReviewStorageManager.getInstance().getUserAssetApprovalState(_reviewId, latestAsset.getAssetId(), latestVersionNumber, request.getStorageContext());

                if (assetEntity != null) {

                    // The stored state id is resolved to an id and a name through the caller's
                    // session, not the proxy session.
                    ReviewApprovalState approvalState = LookupDomainUtil.getApprovalStateById(assetEntity.getApprovalStateId(), session);
                    ReviewAssetApprovalInfo approvalInfo = new ReviewAssetApprovalInfo();
                    approvalInfo.setId(approvalState.getId());
                    approvalInfo.setName(approvalState.getName());
                    approvalInfo.setApprovalUser(assetEntity.getApproverFullName());
                    approvalInfo.setApprovalDate(assetEntity.getApprovalTimestamp());

                    approvalStateMap.put(latestVersionNumber, approvalInfo);
                }

        } else {

            List<Asset> assetList = new ArrayList<Asset>();

            //All versions of asset reviewed
            if (NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW == 0) {
                // Example: if the review holds version 3 and the history returns versions 5, 4, 3,
                // 2 and 1, approval rows are looked up for 5, 4 and 3 only.
                for(Asset asset : assets) {

                    if (asset.getVersion() >= initialReviewAsset.getVersion()) {

                            assetEntity = CreativeReviewStorageManager.getInstance().getUserAssetApprovalState(_reviewId, asset.getAssetId(), asset.getVersion(), request.getStorageContext());

                            if (assetEntity != null) {

                                ReviewApprovalState approvalState = LookupDomainUtil.getApprovalStateById(assetEntity.getApprovalStateId(), session);
                                ReviewAssetApprovalInfo approvalInfo = new ReviewAssetApprovalInfo();
                                approvalInfo.setId(approvalState.getId());
                                approvalInfo.setName(approvalState.getName());
                                approvalInfo.setApprovalUser(assetEntity.getApproverFullName());
                                approvalInfo.setApprovalDate(assetEntity.getApprovalTimestamp());

                                approvalStateMap.put(asset.getVersion(), approvalInfo);
                            }
                    }
                }

            } else {

                //NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW has been set
                //Get the user's approval status of the first NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW versions in this review.
                for(int j = 0; j < NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW; j++) {

                    // Bounds the index by the number of history ids. With N = 3 and two history
                    // ids, only indices 0 and 1 are looked up.
                    if(j < idList.size()) {
                        assetEntity = CreativeReviewStorageManager.getInstance().getUserAssetApprovalState(_reviewId, assets[j].getAssetId(), assets[j].getVersion(), request.getStorageContext());

                        if (assetEntity != null) {

                            ReviewApprovalState approvalState = LookupDomainUtil.getApprovalStateById(assetEntity.getApprovalStateId(), session);
                            ReviewAssetApprovalInfo approvalInfo = new ReviewAssetApprovalInfo();
                            approvalInfo.setId(approvalState.getId());
                            approvalInfo.setName(approvalState.getName());
                            approvalInfo.setApprovalUser(assetEntity.getApproverFullName());
                            approvalInfo.setApprovalDate(assetEntity.getApprovalTimestamp());

                            approvalStateMap.put(assets[j].getVersion(), approvalInfo);
                        }
                    }
                }
            }
        }

        log.trace("<<<ExecuteTask. GetReviewUserAssetStatusTask");
        // The map is never null, but it is empty when no reported version has a stored approval.
        taskResult.setResultObject(approvalStateMap);

        return taskResult;
    }
}

package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.creativereview.CreativeReviewInfo;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewAssetUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadCreativeReviewInfoTask extends TeamsTask<Boolean> {
    //~ Static fields/initializers ---------------------------------------------

    private final static Log log = LogFactory.getLog(LoadCreativeReviewInfoTask.class);

    //~ Instance fields --------------------------------------------------------

    private AssetEntity[] assets;
    private TeamsIdentifier creativeReviewId;

    //~ Constructors -----------------------------------------------------------
    /**
     * Initializes the assets array with the <code>assets</code> parameter.
     *
     * @param assets array to initialize with
     * @param creativeReviewId the review to load the information for
     */
    public LoadCreativeReviewInfoTask(AssetEntity[] assets, TeamsIdentifier creativeReviewId) {
        setAssets(assets);
        this.creativeReviewId = creativeReviewId;
    }

    //~ Methods ----------------------------------------------------------------
    /**
     * Loads the creative review information into the assets.
     * Errors while loading are logged and not propagated.
     */
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        TaskResult result = new TaskResult();
        try {

            List<AssetEntity> trueAssetList = new ArrayList<AssetEntity>();
            List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();

            // iterate all assets
            for (AssetEntity asset : assets) {

                if (asset instanceof ContainerEntity) {

                    //check review assignment to this container
                    boolean hasReview = CreativeReviewStorageManager.getInstance().hasCreativeReview(asset.getAsset().getAssetId(), request.getStorageContext());

                    Container container = (Container) asset.getAsset();
                    container.setInReview(hasReview);

                } else if (creativeReviewId != null) {

                    trueAssetList.add(asset);
                    originalIdList.add(asset.getOriginalUoiId());

                }
            }

            //handle true assets====================
            if (!trueAssetList.isEmpty()) {

                //retrieve review assets assigned to this review 
                List<CreativeReviewAssetEntity> reviewAssetList = CreativeReviewStorageManager.getInstance().getReviewAssetList(creativeReviewId, 
                    "name", true, request.getStorageContext());

                //nothing to load if the review has no assets
                if (reviewAssetList == null || reviewAssetList.isEmpty()) {
                    return result;
                }

                //generate map
                Map<TeamsIdentifier, Integer> reviewOriginalIdVersionNumberMap = new HashMap<TeamsIdentifier, Integer>();
                for (CreativeReviewAssetEntity reviewAsset : reviewAssetList) {
                    reviewOriginalIdVersionNumberMap.put(reviewAsset.getAssetId(), reviewAsset.getVersion());
                }

                //keep only the assets that are in this review
                List<TeamsIdentifier> filteredOriginalIdList = new ArrayList<TeamsIdentifier>();
                for (TeamsIdentifier originalId : originalIdList) {
                    if (reviewOriginalIdVersionNumberMap.containsKey(originalId)) {
                        filteredOriginalIdList.add(originalId);
                    }
                }

                //nothing to load if none of the assets is in this review
                if (filteredOriginalIdList.isEmpty()) {
                    return result;
                }

                SecuritySession activeSession = session;

                //get current session or proxy session for creative admin. 
                SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(this.creativeReviewId, request, session);
                
                if (proxySession != null) {
                    activeSession = proxySession;
                }

                //load all versions of all assets specified by originalIdList
                BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(filteredOriginalIdList);

                TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = 
                    retrieveVersionsTask.execute(request, activeSession);

                Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();

                //set review info for every asset. 
                for (AssetEntity trueAsset : trueAssetList) {

                    //the version of this asset assigned to the review
                    Asset reviewAsset = null;

                    //all versions of this asset
                    List<AssetEntity> versionList = versionMap.get(trueAsset.getOriginalUoiId());                    

                    //find the review asset among the versions. 
                    if (versionList != null) {
                        Integer versionNumberAssignedToReview = reviewOriginalIdVersionNumberMap.get(trueAsset.getOriginalUoiId());

                        if (versionNumberAssignedToReview != null) {
                            for (AssetEntity version : versionList) {
                                if (versionNumberAssignedToReview.intValue() == version.getAsset().getVersion()) {
                                    reviewAsset = version.getAsset();
                                    break;
                                }
                            }
                        }
                    }

                    if (reviewAsset != null) {

                        //get approval info
                        Map<Integer, ReviewAssetApprovalInfo> approvalInfoMap = CreativeReviewAssetUtil.getReviewAssetApprovalInfoMap(versionList, reviewAsset, 
                            creativeReviewId, request.getStorageContext(), activeSession);

                        if (approvalInfoMap != null && !approvalInfoMap.isEmpty()) {
                            CreativeReviewInfo reviewInfo = new CreativeReviewInfo();
                            reviewInfo.setReviewId(creativeReviewId);
                            reviewInfo.setUserReviewStatus(approvalInfoMap);
                            List<CreativeReviewInfo> reviewInfoList = new ArrayList<CreativeReviewInfo>();
                            reviewInfoList.add(reviewInfo);

                            //set review info
                            trueAsset.getAsset().setReviewInfoCollection(reviewInfoList);
                        }
                    }
                }
            }

        } catch (BaseTeamsException bte) {
            log.error("Failed to load review information for assets", bte);
        }
        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Check if assets are valid.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>validateRequestAndParameters()");
        if (assets == null) {
            throw new BaseTeamsException("message.error.default", "Assets cannot be null.");
        }


    }

    /**
     * Sets the <code>assets</code> array.
     *
     * @param assets value to set
     */
    public void setAssets(AssetEntity[] assets) {
        this.assets = assets;
    }

}

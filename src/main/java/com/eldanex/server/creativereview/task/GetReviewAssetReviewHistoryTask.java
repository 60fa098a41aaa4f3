package com.eldanex.server.creativereview.task;

import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for getting an asset's review history.
 */
public class GetReviewAssetReviewHistoryTask extends TeamsTask<Map<TeamsIdentifier, String>> {
    private static final Log log = LogFactory.getLog(GetReviewAssetReviewHistoryTask.class);

    private TeamsIdentifier _assetId;
    private CreativeReviewSortCriteria _sortCriteria;
    private TeamsIdentifier _originalAssetId;

    /**
     * Creates a new instance of the GetReviewAssetReviewHistoryTask class.
     * 
     * @param assetId
     *        the identifier of the asset for which to get the review history
     * @param sort
     *        criteria for sorting the results
     */
    public GetReviewAssetReviewHistoryTask(TeamsIdentifier assetId, CreativeReviewSortCriteria sort) {
        _assetId = assetId;
        _sortCriteria = sort;
    }

    /**
     * Performs validation on request parameters.
     * 
     * @param request
     *        the request
     * @param session
     *        the security session
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("assetId", _assetId);
    }

    /**
     * Get the review history for the specified asset.
     * 
     * @param request
     *        the task request
     * @param session
     *        the security session
     * @return map whose key=review ID and value=review name
     */
    @Override
    protected TaskResult<Map<TeamsIdentifier, String>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>ExecuteTask. GetReviewAssetReviewHistoryTask");

        TaskResult<Map<TeamsIdentifier, String>> taskResult = new TaskResult<Map<TeamsIdentifier, String>>();

        Map<TeamsIdentifier, String> result = null;

        AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();
        List<TeamsIdentifier> temp = new ArrayList<TeamsIdentifier>();
        temp.add(_assetId);
        assetIdSelectionContext.setAssetIds(temp);

        AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
        // Only the original asset ID is needed, so content info is not loaded.
        assetDataLoadRequest.setLoadAssetContentInfo(false);

        RetrieveAssetsForContextTask retrieveAssetsTask = new RetrieveAssetsForContextTask(assetIdSelectionContext, null,
        		new Long(0), new Long(temp.size()), assetDataLoadRequest);

        TaskResult<AssetList> assetResult = retrieveAssetsTask.execute(request, session);

        AssetList assetArrayForCurUser = assetResult.getResultObject();
        // If the asset is not visible to this user, nothing is returned and the result is null
        // rather than an empty map.
        if (assetArrayForCurUser.getAssets().size() == 1) {
            // History is looked up by the original asset ID, so every version of the asset shares
            // one history.
            _originalAssetId = assetArrayForCurUser.getAssets().get(0).getOriginalAssetId();
            result = CreativeReviewStorageManager.getInstance().getAssetReviewHistory(_originalAssetId, _sortCriteria, request.getStorageContext());
        }

        taskResult.setResultObject(result);

        log.trace("<<<ExecuteTask. GetReviewAssetReviewHistoryTask");
        return taskResult;
    }
}

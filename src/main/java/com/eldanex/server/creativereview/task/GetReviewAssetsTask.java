package com.eldanex.server.creativereview.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for getting assets associated with a creative review.
 */
public class GetReviewAssetsTask extends TeamsTask<List<AssetIdentifier>> {
    private static final Log log = LogFactory.getLog(GetReviewAssetsTask.class);

    private TeamsIdentifier _reviewId;
    private String _sortField;
    private boolean _sortAscending;

    /**
     * Creates a new instance of the GetReviewAssetsTask class.
     * 
     * @param creativeReviewId
     *        the identifier of the creative review for which to get the assets
     * @param sortField
     *        field by which to sort the results
     * @param sortAscending
     *        flag indicating whether to sort in ascending order
     */
    public GetReviewAssetsTask(TeamsIdentifier creativeReviewId, String sortField, boolean sortAscending) {
        _reviewId = creativeReviewId;
        _sortField = sortField;
        _sortAscending = sortAscending;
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
        String[] validFields = new String[] { "dueDate", "statusId", //$NON-NLS-1$ //$NON-NLS-2$
                "name", "mimeType", "dateImported", "creatorId" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        super.assertParameterNotNull("creativeReviewId", _reviewId); //$NON-NLS-1$

        // validate sort field
        if (_sortField != null) {
            // Sort fields are limited to a fixed list before they reach storage; a null field is
            // allowed and leaves the storage default in place.
            super.assertParameter("sortField", Arrays.asList(validFields).contains(_sortField), //$NON-NLS-1$
                    "Invalid sort field specified."); //$NON-NLS-1$
        }
    }

    /**
     * Get the assets associated with the specified review.
     * 
     * @param request
     *        the task request
     * @param session
     *        the security session
     * @return list of assets associated with the specified review
     */
    @Override
    protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>ExecuteTask. GetReviewAssetsTask");

        TaskResult<List<AssetIdentifier>> taskResult = new TaskResult<List<AssetIdentifier>>();
        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();

        // retrieve the review assets
        List<CreativeReviewAssetEntity> reviewAssetList = CreativeReviewStorageManager.getInstance().getReviewAssetList
            (_reviewId, _sortField, _sortAscending, request.getStorageContext());

        if (reviewAssetList != null && !reviewAssetList.isEmpty()) {

            // get the versions for each asset in the review
            List<TeamsIdentifier> originalIdInReviewList = new ArrayList<TeamsIdentifier>();
            for (CreativeReviewAssetEntity reviewAsset : reviewAssetList) {
                // Review assets are stored by their original asset ID, which is the key for the
                // version lookup.
                originalIdInReviewList.add(reviewAsset.getAssetId());
            }

            SecuritySession activeSession = session;

            // When a proxy session is available it replaces the caller's session for the version
            // lookup, so visibility follows that session.
            SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_reviewId, request, session);

            if (proxySession != null) {
                activeSession = proxySession;
            }
            BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdInReviewList);
            TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(
                    request, activeSession);
            Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();

            // for each asset that is not deleted, add the identifier of its first
            // listed version if any version is at least the reviewed version
            for (CreativeReviewAssetEntity reviewAsset : reviewAssetList) {
                // Assets with no versions in the map are skipped; only the first version's deleted
                // flag is checked.
                List<AssetEntity> versionList = versionMap.get(reviewAsset.getAssetId());
                if (versionList != null && !versionList.get(0).getAsset().isDeleted()) {
                    Iterator<AssetEntity> iterator = versionList.iterator();
                    // get the highest version identifier
                    AssetEntity version = versionList.get(0);
                    // The first listed version is taken as the highest, and that ID is returned,
                    // not the matching version found below.
                    AssetIdentifier highestVersion = version.getAsset().getAssetId();

                    // walk the list of versions looking for one at least as
                    // recent as the version reviewed
                    while (iterator.hasNext()) {
                        version = iterator.next();
                        // An asset is included only if some version is at least the reviewed
                        // version; otherwise it is left out of the result.
                        if (version.getAsset().getVersion() >= reviewAsset.getVersion()) {
                            assetIdList.add(highestVersion);
                            break;
                        }
                    }
                }
            }
            taskResult.setResultObject(assetIdList);
            log.trace("<<<ExecuteTask. GetReviewAssetsTask");
            return taskResult;
        } else {
            // An empty or null list of review assets yields an empty list, never null.
            taskResult.setResultObject(assetIdList);
        }

        return taskResult;
    }
}

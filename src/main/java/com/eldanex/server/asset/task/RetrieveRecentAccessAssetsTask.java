package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.recent.RecentAccessConstants;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.recent.task.RetrieveRecentAccessObjectsByTypeTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * RetrieveRecentAccessAssetsTask
 * </p>
 * The task to retrieve a list of recent access objects of type asset and load the assets for them.
 */
public final class RetrieveRecentAccessAssetsTask extends TeamsTask<List<Asset>> {

    /**
     * The Constant log.
     */
    private static final Log log = LogFactory.getLog(RetrieveRecentAccessAssetsTask.class);
    
    /**
     * Asset data load request.
     */
    private AssetDataLoadRequest assetDataLoadRequest;
    
    /**
     * The start index for getting the recent access objects.
     */
    private int startIndex;
    
    /**
     * The maximum count for getting the recent access objects.
     */
    private int count;
    
    /**
     * The sort criteria used for sorting the recent access objects.
     */
    private List<RecentAccessAssetSortCriteria> sortCriteriaList;
    
    /**
     * Constructor for the RetrieveRecentAccessAssetsTask with input parameter.
     * 
     * @param startIndex the start index
     * @param count the maximum count of the recent access objects
     * @param assetDataLoadRequest the asset data load request
     * @param sortCriteriaList the sort criteria used for sorting the recent access objects.
     */
    public RetrieveRecentAccessAssetsTask(int startIndex, int count, AssetDataLoadRequest assetDataLoadRequest,
            List<RecentAccessAssetSortCriteria> sortCriteriaList) {
        this.assetDataLoadRequest = assetDataLoadRequest;
        this.startIndex = startIndex;
        this.count = count;
        this.sortCriteriaList = sortCriteriaList;
    }

    /**
     * {@inheritDoc} 
     * <p>
     * No validation.
     * </p>
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        //no action
    }

    /**
     * {@inheritDoc} 
     */
    protected TaskResult<List<Asset>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();

        // Paging and sorting are left to the recent access task. startIndex and count are passed
        // through unchanged, because this task performs no validation of its own.
        RetrieveRecentAccessObjectsByTypeTask retrieveRecentAccessObjectsByTypeTask = 
                new RetrieveRecentAccessObjectsByTypeTask(startIndex, count,
                        RecentAccessConstants.RecentAccessObjectType.ASSET);

        // The sort criteria must be set before execute, because the order of the returned objects
        // decides the order of the assets.
        retrieveRecentAccessObjectsByTypeTask.setRecentAccessAssetSortCriterias(sortCriteriaList);
        List<RecentAccessObject> recentAccessObjects = retrieveRecentAccessObjectsByTypeTask.execute(request, session)
                .getResultObject();

        List<AssetIdentifier> assetIds = null;

        // When there are no recent access objects, the result object is never set, so callers get
        // null rather than an empty list.
        if (recentAccessObjects != null && recentAccessObjects.size() > 0) {
            assetIds = new ArrayList<AssetIdentifier>();
            for (RecentAccessObject recentAccessObject : recentAccessObjects) {
                // Ids keep the order of the sorted recent access objects.
                assetIds.add(recentAccessObject.getId());
            }

            RetrieveAssetsAndDataTask retrieveDataTask = new RetrieveAssetsAndDataTask(assetIds
                    .toArray(new AssetIdentifier[0]), assetDataLoadRequest);

            AssetEntity[] entities = retrieveDataTask.execute(request, session).getResultObject();
            Asset[] assets = AssetEntityUtil.getAssetsFromEntities(entities);
            // When no assets come back, the result object also stays null.
            if (assets != null) {
                // Arrays.asList returns a fixed-size list backed by the array, so callers cannot
                // add or remove elements.
                result.setResultObject(Arrays.asList(assets));
            }
        }

        log.trace("<<executeTask()");
        return result;
    }
}

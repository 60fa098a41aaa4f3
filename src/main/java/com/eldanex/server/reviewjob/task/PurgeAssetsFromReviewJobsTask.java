package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Note: This class is used to remove a retracted asset from the associated review jobs.  When a retraction occurs in TEAMS,  we need to "shift left"
 * the asset versions of the review jobs to reflect the correct "current" version... if any.
 * For instance.. if Asset A(v1), A(v2) and A(v3) are in a  review job, and A(v3) is retracted, we need to make sure that the most current version (A(v2)) 
 * is in the review job and not A(v3).
 * 
 * Note: If all versions of an asset have been retracted, there is no current version... so this operation must perform a remove from the review job.
 * 
 */
public class PurgeAssetsFromReviewJobsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(PurgeAssetsFromReviewJobsTask.class);

    List<AssetEntity> _assetEntityList = null;

    public PurgeAssetsFromReviewJobsTask(List<AssetEntity> assetEntityList)
    {
        _assetEntityList = assetEntityList;
    }

    public PurgeAssetsFromReviewJobsTask(AssetEntity assetEntity)
    {
        _assetEntityList = new ArrayList<AssetEntity>();
        _assetEntityList.add(assetEntity);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertListNotEmpty("Asset Entity List.", _assetEntityList);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. PurgeAssetsFromReviewJobsTask");
        TaskResult result = new TaskResult();
        Map<TeamsIdentifier, List<AssetIdentifier>> originalIdAssetMap = new HashMap<TeamsIdentifier, List<AssetIdentifier>>();
        Map<TeamsIdentifier, List<ReviewJobAssetEntity>> originalIdReviewAssetMap = new HashMap<TeamsIdentifier, List<ReviewJobAssetEntity>>();
        Map<TeamsIdentifier, List<ReviewJobAssetEntity>> reviewToDeleteAssetMap = new HashMap<TeamsIdentifier, List<ReviewJobAssetEntity>>();

        List<ReviewJobAssetEntity> rvAssetList;
        List<ReviewJobAssetEntity> currentReviewJobAssetList = null;
        List<AssetIdentifier> assetIdList = null;
        List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();

        for (AssetEntity entity : _assetEntityList)
        {
            TeamsIdentifier originalId = entity.getOriginalUoiId();
            int version = entity.getAsset().getVersion();
            rvAssetList = ReviewJobStorageManager.getInstance().retrieveAssetsByOriginalId(originalId, request.getStorageContext());
            if(rvAssetList == null || rvAssetList.isEmpty())
                continue;
            for (ReviewJobAssetEntity rvAsset: rvAssetList)
            {
                // Review job entries newer than the retracted version are skipped here, so only
                // the retracted version and older ones are collected for this original id.
                if(rvAsset.getVersion() > version)
                    continue;
                currentReviewJobAssetList = originalIdReviewAssetMap.get(originalId);
                if(currentReviewJobAssetList == null)
                {
                    currentReviewJobAssetList = new ArrayList<ReviewJobAssetEntity>();
                    originalIdReviewAssetMap.put(originalId, currentReviewJobAssetList);
                }
                currentReviewJobAssetList.add(rvAsset);
            }

            // if exists, add the asset
            if(originalIdReviewAssetMap.get(originalId) != null)
            {
                assetIdList = originalIdAssetMap.get(originalId);
                if(assetIdList == null)
                {
                    assetIdList = new ArrayList<AssetIdentifier>();
                    originalIdAssetMap.put(originalId, assetIdList);
                }
                assetIdList.add(entity.getAsset().getAssetId());
                originalIdList.add(originalId);
            }
        }

        // case: No assets to worry about..
        if(originalIdList.isEmpty())
            return result;


        // One batch call fetches the active versions for every queued original id instead of one
        // lookup per asset.
        BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdList);
        TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request, session);
        Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();

        List<AssetEntity> allVersions;
        AssetEntity highestAssetVersion;

        // Determine which review jobs need an asset removed, if any.
        for(TeamsIdentifier originalId: originalIdList) // determined based originalId list that had at least one asset in a review job...
        {
            highestAssetVersion = null; // reset cursor
            allVersions = versionMap.get(originalId);
            currentReviewJobAssetList = originalIdReviewAssetMap.get(originalId);
            // No versions came back for this asset, so every collected review job entry for it is
            // removed rather than shifted to an older version.
            if(allVersions == null || allVersions.isEmpty())
            {
                // remove all instances since there are no active versions of this asset.
                addAllToDeleteReviewAssetMap(reviewToDeleteAssetMap, currentReviewJobAssetList);
                continue;
            }

            /**
             *  SET THE CURSOR TO THE CURRENT HIGHEST ACTIVE VERSION.
             */
            for(AssetEntity entity: allVersions)
            {
                // determine if it has been removed or not.  We only care about active versions.
                assetIdList = originalIdAssetMap.get(entity.getAsset().getOriginalAssetId());
                // The retracted ids are looked up by the version's original asset id, which must
                // match the key used when the map was filled, or assetIdList is null here.
                if(!assetIdList.contains(entity.getAsset().getAssetId()))
                {
                    highestAssetVersion = entity;
                    break;
                }
            }

            // Every returned version was among the retracted ones, which is handled the same as
            // having no versions at all.
            if(highestAssetVersion == null) // no current highest asset version??? - we are dealing with all retracted assets... They need to be removed.
            {
                addAllToDeleteReviewAssetMap(reviewToDeleteAssetMap, currentReviewJobAssetList);
                continue;
            }

            /**
             * ASSET REVIEW JOB CASE: We always want the highest active version of an asset in a review job...
             * E.g: If Asset A(v1) and A(v2) are added to a review job, and A(v2) has been retracted,  we need to remove A(v2) from the review.
             * In other words, remove every version newer than the highest active version of A.
             */
            int xstgVersion = highestAssetVersion.getAsset().getVersion();
            for(ReviewJobAssetEntity rvAsset:currentReviewJobAssetList)
            {
                int rvVersion = rvAsset.getVersion();
                // Add it to the deleted asset map
                if(xstgVersion < rvVersion)
                    addToDeleteReviewAssetMap(reviewToDeleteAssetMap, rvAsset);
            }
        }

        // Remove the assets from the review job
        for(TeamsIdentifier reviewJobId:reviewToDeleteAssetMap.keySet())
        {
            List<ReviewJobAssetEntity> deleteReviewJobAssetList = reviewToDeleteAssetMap.get(reviewJobId);
            RemoveAssetsFromReviewJobTask removeTask = new RemoveAssetsFromReviewJobTask(deleteReviewJobAssetList);
            // The removal result is not checked, so a failure in one review job does not stop the
            // remaining jobs from being processed.
            removeTask.execute(request, session);
        }
        
        log.trace(">>>ExecuteTask. PurgeAssetsFromReviewJobsTask");
        return result;
    }

    /**
     * This wraps one entry in a list so single entries and whole lists share one grouping path.
     */
    private void addToDeleteReviewAssetMap(Map<TeamsIdentifier, List<ReviewJobAssetEntity>> reviewToDeleteAssetMap, ReviewJobAssetEntity entity)
    {
        List<ReviewJobAssetEntity> thisList = new ArrayList<ReviewJobAssetEntity>();
        thisList.add(entity);
        addAllToDeleteReviewAssetMap(reviewToDeleteAssetMap, thisList);
    }

    /**
     * Entries are grouped by their own review job id, so one asset spread over several review jobs
     * is split into one list per job.
     */
    private void addAllToDeleteReviewAssetMap(Map<TeamsIdentifier, List<ReviewJobAssetEntity>> reviewToDeleteAssetMap, List<ReviewJobAssetEntity> currentReviewJobAssetList)
    {
        List<ReviewJobAssetEntity> thisList = null;
        for(ReviewJobAssetEntity entity : currentReviewJobAssetList)
        {
            thisList = reviewToDeleteAssetMap.get(entity.getReviewJobId());
            if(thisList == null)
            {
                thisList =  new ArrayList<ReviewJobAssetEntity>();
                reviewToDeleteAssetMap.put(entity.getReviewJobId(), thisList);
            }
            thisList.add(entity);
        }
    }
}

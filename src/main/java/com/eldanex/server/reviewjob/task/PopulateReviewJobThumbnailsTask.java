/*
 * Supplies PopulateThumbnailsTask with ReviewJob objects. generateOriginalIdList groups the jobs
 * by thumbnail original id in _originalIdJobsMap and returns the distinct ids. assignThumbnails
 * sets the fetched thumbnail content on every job in the matching group. The map exists only after
 * generateOriginalIdList runs, which the base executeTask does before calling assignThumbnails.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopulateReviewJobThumbnailsTask extends
        PopulateThumbnailsTask
{

    /**
     * The log.
     */
    private static final Log                   log                = LogFactory
                                                                          .getLog(PopulateReviewJobThumbnailsTask.class);
    /**
     * Stays null when the single-job constructor gets null.
     */
    private List<ReviewJob>                _reviewJobList           = null;
    /**
     * Keyed by thumbnail original id and rebuilt on each generateOriginalIdList call.
     */
    Map<TeamsIdentifier, List<ReviewJob>> _originalIdJobsMap = null;
    
    public PopulateReviewJobThumbnailsTask(List<ReviewJob> reviewJobList)
    {
        super();
        _reviewJobList = reviewJobList;
    }

    public PopulateReviewJobThumbnailsTask(ReviewJob reviewJob)
    {
        super();
        // A null job leaves the list null rather than holding a null element.
        if (reviewJob != null)
        {
            _reviewJobList = new ArrayList<ReviewJob>();
            _reviewJobList.add(reviewJob);
            
        }
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertListNotEmpty("reviewJobList", _reviewJobList);
        
    }



    @Override
    protected List<TeamsIdentifier> generateOriginalIdList()
    {
        // A fresh map on each call drops groupings from any earlier run.
        _originalIdJobsMap = new HashMap<TeamsIdentifier, List<ReviewJob>>();
       List<TeamsIdentifier> originalIdList = null;
        for (ReviewJob job : _reviewJobList)
        {
            // Jobs with no thumbnail original id are skipped and never receive a thumbnail.
            if (job.getThumbnailOriginalId() != null)
            {
                // Jobs sharing an id are grouped, e.g. j1:A, j2:A and j3:B give {A:[j1,j2],
                // B:[j3]} and the id list [A,B].
                List<ReviewJob> sameOriginalIdList = _originalIdJobsMap.get(job.getThumbnailOriginalId());
                if (sameOriginalIdList == null)
                {
                    sameOriginalIdList = new ArrayList<ReviewJob>();
                }
                sameOriginalIdList.add(job);
                _originalIdJobsMap.put(job.getThumbnailOriginalId(), sameOriginalIdList);
            }
        }
        // Returns null rather than an empty list when no job has an id; the base class skips all
        // work for either.
        if (!_originalIdJobsMap.isEmpty())
        {
            originalIdList = new ArrayList<TeamsIdentifier>(_originalIdJobsMap.keySet());
        }
        return originalIdList;
    }


    @Override
    protected void assignThumbnails(
            Map<TeamsIdentifier, ContentInfoEntity> contentIdEntityMap,
            Map<TeamsIdentifier, AssetEntity> thumbContentIdAssetEntityMap)
    {
      
        // Entries whose content entity is missing or has null content info are skipped, leaving
        // those jobs unchanged.
        for (Map.Entry<TeamsIdentifier, AssetEntity> entry : thumbContentIdAssetEntityMap.entrySet())
        {
            ContentInfoEntity thumbnailContentInfoEntity = contentIdEntityMap.get(entry.getKey());
            if (thumbnailContentInfoEntity != null && thumbnailContentInfoEntity.getContentInfo() != null)
            {
                ContentInfo thumbnailContentInfo = thumbnailContentInfoEntity.getContentInfo();
                AssetEntity assetEntity = entry.getValue();
                // The asset's original UOI id is used as the key into the grouping map.
                List<ReviewJob> jobList = _originalIdJobsMap.get(assetEntity.getOriginalUoiId());
                for (ReviewJob job : jobList)
                {
                    job.setThumbnailInfo(thumbnailContentInfo);
                }
            }
        }
    }

}

/*
 * Supplies PopulateThumbnailsTask with ReviewJobTask objects. generateOriginalIdList groups the
 * tasks by thumbnail original id in _originalIdTasksMap and returns the distinct ids.
 * assignThumbnails uses that map to set the fetched thumbnail content on every task that shares an
 * id. The map is built only by generateOriginalIdList, so assignThumbnails must run after it, as
 * the base executeTask arranges.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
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

public class PopulateReviewJobTaskThumbnailsTask extends
        PopulateThumbnailsTask
{

    /**
     * The log.
     */
    private static final Log                   log                = LogFactory
                                                                          .getLog(PopulateReviewJobTaskThumbnailsTask.class);
    /**
     * Stays null when the single-task constructor gets null.
     */
    private List<ReviewJobTask>                _reviewTaskList           = null;
    /**
     * Keyed by thumbnail original id and rebuilt on each generateOriginalIdList call.
     */
    Map<TeamsIdentifier, List<ReviewJobTask>> _originalIdTasksMap = null;
    
    public PopulateReviewJobTaskThumbnailsTask(List<ReviewJobTask> reviewTaskList)
    {
        super();
        _reviewTaskList = reviewTaskList;
    }

    public PopulateReviewJobTaskThumbnailsTask(ReviewJobTask reviewTask)
    {
        super();
        // A null task leaves the list null rather than holding a null element.
        if (reviewTask != null)
        {
            _reviewTaskList = new ArrayList<ReviewJobTask>();
            _reviewTaskList.add(reviewTask);
        }
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertListNotEmpty("reviewTaskList", _reviewTaskList);
        
    }



    @Override
    protected List<TeamsIdentifier> generateOriginalIdList()
    {
        // A fresh map on each call drops groupings from any earlier run.
        _originalIdTasksMap = new HashMap<TeamsIdentifier, List<ReviewJobTask>>();
       List<TeamsIdentifier> originalIdList = null;
        for (ReviewJobTask task : _reviewTaskList)
        {
            // Tasks with no thumbnail original id are skipped and never receive a thumbnail.
            if (task.getThumbnailOriginalId() != null)
            {
                // Tasks sharing an id are grouped, e.g. t1:A, t2:A and t3:B give {A:[t1,t2],
                // B:[t3]} and the id list [A,B] in hash order.
                List<ReviewJobTask> sameOriginalIdList = _originalIdTasksMap.get(task.getThumbnailOriginalId());
                if (sameOriginalIdList == null)
                {
                    sameOriginalIdList = new ArrayList<ReviewJobTask>();
                }
                sameOriginalIdList.add(task);
                _originalIdTasksMap.put(task.getThumbnailOriginalId(), sameOriginalIdList);
            }
        }
        // Returns null rather than an empty list when no task has an id; the base class skips all
        // work for either.
        if (!_originalIdTasksMap.isEmpty())
        {
            originalIdList = new ArrayList<TeamsIdentifier>(_originalIdTasksMap.keySet());
        }
        return originalIdList;
    }


    @Override
    protected void assignThumbnails(
            Map<TeamsIdentifier, ContentInfoEntity> contentIdEntityMap,
            Map<TeamsIdentifier, AssetEntity> thumbContentIdAssetEntityMap)
    {
      
        // Entries whose content entity is missing or has null content info are skipped, leaving
        // those tasks unchanged.
        for (Map.Entry<TeamsIdentifier, AssetEntity> entry : thumbContentIdAssetEntityMap.entrySet())
        {
            ContentInfoEntity thumbnailContentInfoEntity = contentIdEntityMap.get(entry.getKey());
            if (thumbnailContentInfoEntity != null && thumbnailContentInfoEntity.getContentInfo() != null)
            {
                ContentInfo thumbnailContentInfo = thumbnailContentInfoEntity.getContentInfo();
                AssetEntity assetEntity = entry.getValue();
                // The asset's original UOI id is used as the key into the grouping map.
                List<ReviewJobTask> taskList = _originalIdTasksMap.get(assetEntity.getOriginalUoiId());
                for (ReviewJobTask task : taskList)
                {
                    task.setThumbnailInfo(thumbnailContentInfo);
                }
            }
        }
    }

}

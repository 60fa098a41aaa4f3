package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal Teams task used to purge keyframe content.
 * No requested based validation or security privilege check is performed however a valid
 * task request object must still be provided.
 */
public class PurgeKeyframeTask extends TeamsTask
{

    private static final Log log = LogFactory.getLog(PurgeKeyframeTask.class);

    /**
     * Set once by a constructor. The list passed in is stored as given, so later changes by the
     * caller are seen by the task.
     */
    List<AssetIdentifier> _assetIdList = null;

    public PurgeKeyframeTask(List<AssetIdentifier> assetIdList)
    {
        _assetIdList = assetIdList;
    }

    public PurgeKeyframeTask(AssetIdentifier assetId)
    {
        // Wraps the single id so both constructors feed the same list-based purge path.
        _assetIdList = new ArrayList<AssetIdentifier>();
        _assetIdList.add(assetId);
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session) throws BaseTeamsException
    {
        // Only the asset id list is checked. Built from the single-id constructor it always has
        // one element, even when that element is null.
        assertListNotEmpty("Asset Id List.", _assetIdList);
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request,
                                     SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. PurgeKeyframeTask");

        TaskResult result = new TaskResult();
        
        // Keyframe entities are deleted before their content is looked up, so an exception in the
        // content lookup or delete leaves keyframe rows already removed in this session's storage
        // context.
        List<TeamsIdentifier> objectIdList = this.deleteKeyframeAndRetrieveObjectIds(_assetIdList, request);
        // Null and empty both mean the assets had no keyframes; the task then returns an empty
        // result without touching content.
        if (objectIdList == null || objectIdList.size() == 0) {
            log.trace("<<<ExecuteTask. PurgeKeyframeTask. No object ids to process.");
            return result;
        }

        // The content lookup is keyed by the keyframe object ids collected above, one id per
        // deleted keyframe entity.
        ContentInfoEntity[] entityArray = queryForContentInfoEntities(objectIdList, request, session);
        if (entityArray == null || entityArray.length == 0) {
            log.trace("<<<ExecuteTask. PurgeKeyframeTask. No content info entities to process.");
            return result;
        }
        
        deleteContent(entityArray, request, session);

        log.trace("<<<ExecuteTask. PurgeKeyframeTask");
        return result;
    }

    /**
     * Query for a list of keyframe object ids.
     * 
     * @param assetIdList ids to filter on.
     * @param request task request to use to carry out request operations.
     * @return keyframe object id or null.
     * @throws BaseTeamsException
     */
    private List<TeamsIdentifier> queryForKeyframeObjectIds(List<AssetIdentifier> assetIdList, 
                                                            TaskRequest request) throws BaseTeamsException
    {
        log.trace(">>>QueryForKeyframeObjectIds");
        if (log.isDebugEnabled())
        {
            for (int i=0; i<assetIdList.size(); i++)
            {
                AssetIdentifier assetIdentifier = assetIdList.get(i);
                log.debug("Asset id [" + assetIdentifier + "] to use to delete keyframes.");
            }
        }
        
        List<TeamsIdentifier> objectIdList = null;
        
        // This is the same retrieval that deleteKeyframeAndRetrieveObjectIds performs, minus the
        // delete, so it can list ids without removing anything.
        List<VideoKeyframeEntity> keyframeEntityList = VideoKeyframeEntityStorageManager.getInstance().
            retrieveKeyframesByAssetId(assetIdList, request.getStorageContext());
        if (keyframeEntityList != null && keyframeEntityList.size() > 0)
        {
            objectIdList = new ArrayList<TeamsIdentifier>(keyframeEntityList.size());
            for (int i=0; i<keyframeEntityList.size(); i++)
            {
                VideoKeyframeEntity videoKeyframeEntity = keyframeEntityList.get(i);
                TeamsIdentifier objectId = videoKeyframeEntity.getVideoKeyframe().getObjectId();
                if (log.isDebugEnabled())
                {
                    log.debug("Keyframe object id [" + objectId + "] selected for deletion.");
                }
                objectIdList.add(objectId);
            }
        }
        log.trace("<<<QueryForKeyframeObjectIds");
        
        return objectIdList;
    }
    
    /**
     * Query for a list of keyframe object ids and delete the keyframe entities.
     * 
     * @param assetIdList ids to filter on.
     * @param request task request to use to carry out request operations.
     * @return keyframe object id or null.
     * @throws BaseTeamsException
     */
    private List<TeamsIdentifier> deleteKeyframeAndRetrieveObjectIds(List<AssetIdentifier> assetIdList, 
                                                            TaskRequest request) throws BaseTeamsException
    {
        log.trace(">>>QueryForKeyframeObjectIds");
        if (log.isDebugEnabled())
        {
            for (int i=0; i<assetIdList.size(); i++)
            {
                AssetIdentifier assetIdentifier = assetIdList.get(i);
                log.debug("Asset id [" + assetIdentifier + "] to use to delete keyframes.");
            }
        }
        
        List<TeamsIdentifier> objectIdList = null;
        
        // A null or empty result leaves objectIdList null, which the caller treats as nothing to
        // purge.
        List<VideoKeyframeEntity> keyframeEntityList = VideoKeyframeEntityStorageManager.getInstance().
            retrieveKeyframesByAssetId(assetIdList, request.getStorageContext());
        if (keyframeEntityList != null && keyframeEntityList.size() > 0)
        {
            objectIdList = new ArrayList<TeamsIdentifier>(keyframeEntityList.size());
            for (int i=0; i<keyframeEntityList.size(); i++)
            {
                VideoKeyframeEntity videoKeyframeEntity = keyframeEntityList.get(i);
                TeamsIdentifier objectId = videoKeyframeEntity.getVideoKeyframe().getObjectId();
                if (log.isDebugEnabled())
                {
                    log.debug("Keyframe object id [" + objectId + "] selected for deletion.");
                }
                objectIdList.add(objectId);
            }
            
            // The delete runs only when at least one keyframe was found, and it runs after every
            // object id has been copied out, because the ids are read from these entities.
            HibernateUtil.batchDeleteEntities(keyframeEntityList, request.getStorageContext().getHibernateSession());
        }
        log.trace("<<<QueryForKeyframeObjectIds");
        
        return objectIdList;
    }
        
    /** 
     * Calls RetrieveContentInfoTask to query for associated content info entities.
     *  
     * @param idList of keyframe ids whose content info is to be retrieved.
     * @param request existing teams task request object.
     * @param session existing security session object.
     * @return array of content info entities or null.
     * @throws BaseTeamsException
     */
    private ContentInfoEntity[] queryForContentInfoEntities(List<TeamsIdentifier> idList, 
                                                   TaskRequest request, 
                                                   SecuritySession session) throws BaseTeamsException {
        log.trace(">>>QueryForContentInfoEntities");
        
        RetrieveContentInfoTask fetchContentTask = new RetrieveContentInfoTask(idList);
        // Runs as a subtask on the caller's request and session, so it shares their storage
        // context with the keyframe deletion.
        TaskResult result = fetchContentTask.execute(request, session);
        ContentInfoEntity[] entityArray = (ContentInfoEntity[])result.getResultObject();
        
        log.trace("<<<QueryForContentInfoEntities");
        return entityArray;
    }

    /**
     * Calls DeleteContentTask to delete content.
     * 
     * @param entityArray of content info entities.
     * @param request existing teams task request object.
     * @param session existing security session object.
     * @throws BaseTeamsException
     */
    private void deleteContent(ContentInfoEntity[] entityArray, 
                               TaskRequest request, 
                               SecuritySession session) throws BaseTeamsException {
        log.trace(">>>DeleteContent");
			ContentDataRequest contentDataRequest = new ContentDataRequest();
			// Content deletion errors are passed to the delete task as ignorable, so a failure on
			// one content item does not abort the purge.
			Boolean ignoreContentDeletionErrors = true;
        DeleteContentTask deleteTask = new DeleteContentTask(entityArray, contentDataRequest, ignoreContentDeletionErrors);
        // The shared thumbnail and preview check is turned off for keyframe content.
        deleteTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
        deleteTask.execute(request, session);

        log.trace("<<<DeleteContent");
    }
}

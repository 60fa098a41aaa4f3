/*
 * Attaches assets to an existing review job task and reports, for each asset, whether it was added
 * or why it was not. The asset ids come from one of two places. A selection context is resolved
 * through SelectionContextTask and then loaded with RetrieveAssetsTask, using the job's proxy
 * session when one exists. Otherwise a supplied entity list is used directly. Requested ids with
 * no loaded entity are flagged, loaded assets whose original is not already an element of the
 * parent review job are flagged, and the remaining originals are stored on the task in one storage
 * call. A thumbnail and a workflow event follow only when at least one asset succeeds.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Adds one or more assets to a review job task.
 * Implements selection by selection context and entity list.
 */
public class AddAssetsToTaskTask extends ReviewJobBaseTask<ReviewJobResult>
{
    private static final Log log = LogFactory.getLog(AddAssetsToTaskTask.class);
    TeamsIdentifier _taskId = null;
    SelectionContext _selectionContext = null;
    /**
     * Set only by the entity-list constructor. When present, validation skips the
     * selection-context check, and its entities are treated as already loaded.
     */
    List<AssetEntity> _assetEntityList = null;
    /**
     * The requested asset ids. Each executeTask call rebuilds this from whichever input was given,
     * and it is compared against the loaded entities to find missing assets.
     */
    List<AssetIdentifier> _assetIds;
    List<ReviewJobAssetEntity> _rvAssets;
    
    /**
     * Instantiates a AddAssetsToTaskTask.
     */
    public AddAssetsToTaskTask(TeamsIdentifier taskId, SelectionContext context)
    {
        super();
        _taskId = taskId;
        _selectionContext = context;
        _assetIds = null;
    }

    /**
     * Instantiates a AddAssetsToTaskTask.
     */
    public AddAssetsToTaskTask(TeamsIdentifier taskId, List<AssetEntity> assetEntityList)
    {
        super();
        _taskId = taskId;
        _assetEntityList = assetEntityList;        
    }    
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("Review Job Task ID", _taskId);
        // A supplied entity list is enough on its own; only without one must a selection context
        // be present, and that is the input executeTask then resolves.
        if (_assetEntityList == null)
        {
            super.assertParameterNotNull("Asset selection", _selectionContext);
        }
         
    }

    @Override
    protected TaskResult<ReviewJobResult> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
        ReviewJobResult rvResult = new ReviewJobResult();
        List<ReviewJobAssetEntity> exstgJobElements = null;
        
        List<TeamsIdentifier> taskOriginalIdList = new ArrayList<TeamsIdentifier>();
        List<AssetIdentifier> taskAssetIdList = new ArrayList<AssetIdentifier>();
        
        log.trace(">>>ExecuteTask. AddAssetsToTaskTask");
        // The task is read with the caller's own session. A null task is reported through
        // assertParameter with a condition that is false at that point.
        ReviewJobTask rvTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
        if(rvTask == null)
        {
            log.warn("An invalid review job task id specified:" + _taskId);
            super.assertParameter("Review Job Task ID", rvTask != null,
                    "Invalid Review Job Task ID specified.");
        }
     
        //verify if the current user is an administrator.
        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, rvTask.getReviewJobId(), session.getUserId());
        // Only an administrator of the task's parent review job may add assets, judged by the
        // caller's own user id.
        if(!isAdmin)
        {
            throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
        }
        
        // Check if proxy security session exists.
        SecuritySession activeSession = session;
        // When the job has a proxy session, selection resolution and asset loading run under it.
        // The storage, thumbnail and event steps below keep the caller's session.
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(rvTask.getReviewJobId(), request, session);
        if (proxySession != null)
        {
            activeSession = proxySession;
        }
        
        
        //thumbnail
        boolean assignThumbnail = rvTask.getThumbnailOriginalId() == null;//isn't specified for the task.        
        // A thumbnail is picked only when the task had none; it becomes the original id of the
        // first accepted asset in array order.
        TeamsIdentifier selectedThumbnail = null;
        AssetEntity[] assetEntityArray = null;

        // The entity-list branch below runs when the task was created with an entity list
        // instead of a selection context.
        if(_selectionContext != null)
        {
            //load selection context
            SelectionContextTask selConTask = new SelectionContextTask(_selectionContext);            
            // Each TeamsIdentifier from the selection is rewrapped as an AssetIdentifier through
            // its string form. A null or empty selection leaves _assetIds unset here, so the
            // not-null assertion below rejects the request.
            List<TeamsIdentifier> assetIds  = (List) selConTask.execute(request, activeSession).getResultObject();
            if(assetIds != null && assetIds.size() > 0)
            {
                _assetIds = new ArrayList<AssetIdentifier>();
                for (TeamsIdentifier id : assetIds)
                {
                    _assetIds.add(new AssetIdentifier(id.asString()));
                }         
            }
            else
            {
                log.warn("The selection context doesn't return any assets to add to the reviewJob task with id:" + _taskId);
                super.assertParameterNotNull("Asset ID list", _assetIds);
            }
            // load asset entities.
            log.debug("Loading assets...");
            RetrieveAssetsTask task =  new RetrieveAssetsTask(_assetIds);
            TaskResult<AssetEntity[]> assetResult = task.execute(request, activeSession);
            // Entries of this array may be null, and both loops below skip null slots.
            assetEntityArray = assetResult.getResultObject();
            log.debug("Assets loaded....");
            
        }
        else
        {       
            // build _assetIds from the entity list.
            _assetIds = new ArrayList<AssetIdentifier>();
            for(AssetEntity entity : _assetEntityList)
            {
                _assetIds.add(entity.getAsset().getAssetId());
            }
            assetEntityArray = _assetEntityList.toArray(new AssetEntity[_assetEntityList.size()]);
        } 

        // record assets which aren't found
        for(AssetIdentifier assetId : _assetIds) {
            // For example, requested ids A, B, C with a loaded array [A, null, C] give B an
            // ASSET_NOT_FOUND error, while A and C go on to the membership check. The scan is
            // linear for each id, so cost grows with requested ids times loaded entities.
            boolean assetIdFound = false;
            for(int i=0; i<assetEntityArray.length;i++) {
                AssetEntity assetEntity = assetEntityArray[i];
                if (assetEntity == null){
                    continue;
                }            
                if (assetId.equalsId(assetEntity.getAsset().getAssetId())){
                    assetIdFound = true;
                    break;
                }
            }
            if (!assetIdFound){
                rvResult.appendError(assetId, ReviewJobConstants.ERROR.ASSET_NOT_FOUND);
            }
        }
                
        //add assets which belong to the review job.
        exstgJobElements = ReviewJobStorageManager.getInstance().retrieveAssetsByReviewJobId(rvTask.getReviewJobId(), request.getStorageContext());
        
        // Membership is decided by original id. The asset's original, or the asset itself when it
        // has no original, must match an element already stored on the parent review job.
        for(int i = 0; i < assetEntityArray.length;i++)
        {
            boolean inReviewJob = false;
            AssetEntity assetEntity = assetEntityArray[i];
            
            if (assetEntity == null){
                continue;
            }
            
            TeamsIdentifier originalId = assetEntity.getOriginalUoiId();
            // no original id specified, the asset is the original one.
            if(originalId == null){
                originalId = assetEntity.getEntityId();
            }

            for(ReviewJobAssetEntity entity:exstgJobElements){
                if (originalId.equalsId(entity.getOriginalId())){
                    inReviewJob = true;
                    break;
                }
            }
            if(inReviewJob){
                // Two versions of one original add a single original id to the task but both asset
                // ids to the success list. For example, versions V1 and V2 of original O give
                // originals [O] and asset ids [V1, V2].
                if(!taskOriginalIdList.contains(originalId)){
                    taskOriginalIdList.add(originalId);
                }
                taskAssetIdList.add(assetEntity.getAsset().getAssetId());
                 //choose the first one as the thumbnail of a task.
                 if(assignThumbnail){
                     if(selectedThumbnail == null){
                         selectedThumbnail = originalId;
                     }
                 }                                                        
            }
            else{
                rvResult.appendError(assetEntity.getAsset().getAssetId(), ReviewJobConstants.ERROR.NOT_REVIEW_MEMBER);
            }
        }
 
        // All accepted originals are stored in one call. If that call throws, every accepted asset
        // id is reported as DATABASE_ERROR instead of valid, and the exception is not rethrown.
        try
        {
            ReviewJobStorageManager.getInstance().addAssetsToReviewJobTask(this._taskId,
                    taskOriginalIdList,
                    request.getStorageContext());
            for(TeamsIdentifier elem:taskAssetIdList){
                rvResult.addValidId(elem);   
            } 
        }
        catch (Exception e)
        {
            for(TeamsIdentifier elem:taskAssetIdList){
                rvResult.appendError(elem, ReviewJobConstants.ERROR.DATABASE_ERROR);   
            }                       
        }
       
        // The thumbnail and event follow only at least one success, so a failed storage call or an
        // input where every asset is rejected skips both.
        if(rvResult.getValidIdList() != null && !rvResult.getValidIdList().isEmpty()){
            //set thumbnail
           if(selectedThumbnail != null)
           {
               SetReviewJobTaskThumbnailTask setThumbnailTask = new SetReviewJobTaskThumbnailTask(
                       rvTask, selectedThumbnail);
               setThumbnailTask.execute(request, session);
           }
           if(!request.isEventSendingSuppressed()){           
               List<NameValue> dataList = new ArrayList<NameValue>();
               // The event data lists every accepted asset id and then the task's due date,
               // formatted by formatDueDate.
               for(AssetIdentifier assetId:taskAssetIdList )
               {
                   dataList.add(new NameValue("Asset Id", assetId.asString()));
               }
               String message =  "Assets have been added to a review job task.";
               dataList.add(new NameValue("Review Job Task Due", formatDueDate(rvTask.getDueDate())));
               raiseReviewJobTaskEvent(session, WorkflowEvents.ADD_ASSETS_TO_REVIEWJOBTASK_EVENT_ID,
                   rvTask, 22, dataList, message);
           }
        }
                
        result.setResultObject(rvResult);
        log.trace("<<<ExecuteTask. AddAssetsToTaskTask");
        return result;
    }

    
    
}

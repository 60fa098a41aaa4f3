package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.AssignContentTask;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for associating content with the specified asset(s).
 * <p>
 * In particular, this task is responsible for storing the content through the
 * {@link StoreNewContentTask} and assigning the content to the associated
 * asset(s) through the {@link AssignContentTask}.
 * <p>
 * If this task is successful AND the {@link #isUpdateAssetEntities()} is set
 * <code>true</code>, the metadata fields listed below will be updated. The
 * values for these fields are inherited from the master asset content:
 * <ul>
 * <li>AssetInfo.contentSize</li>
 * <li>AssetInfo.mimeType</li>
 * <li>AssetInfo.contentType</li>
 * <li>AssetEntity.legacyMasterFilename</li>
 * <li>AssetEntity.legacyMasterPath</li>
 * <li>AssetEntity.masterContentId</li>
 * </ul>
 * <P>
 * This task works on the content <code>ContentInfo</code> specified in
 * the asset. Does not support multiple master content.
 * 
 * @see AssignContentTask
 * @see StoreNewContentTask
 */
public class SaveAssetContentInfoTask extends UpdateAssetsTask {

    private static final Log log = LogFactory.getLog(SaveAssetContentInfoTask.class);

	/**
	 * Read only by setUpdateAllMetadataFlag(BatchHandler), which passes it on to the
	 * inherited-metadata batch handler. Stays true unless setUpdateMetadataFlag is called.
	 */
	private boolean updateMetadataFlag = true; // Default value

	/**
	 * If <code>true</code> (default), asset metadata will be updated
	 * 
	 * @param updateAllMetadata
	 */
	public void setUpdateMetadataFlag(boolean updateAllMetadata) {
		this.updateMetadataFlag = updateAllMetadata;
	}
	
	/** The Assign content task. */
	private AssignContentTask _assignTask;
	
	/** The store content task. */
	private StoreNewContentTask _storeTask;
	
	/** The _cleanup content list. */
	private List<ContentInfoEntity> _cleanupContentList;
	
	/** The successfully processed content entities */
	private List<ContentInfoEntity> _successfullyProcessedContentList;
	
	/** The _update asset list. */
	private List<AssetEntity> _updateAssetList;
	
	/**
	 * Instantiates a new save asset content info task.
	 * 
	 * @param assets 
	 */
	public SaveAssetContentInfoTask(List<AssetEntity> assets) {
		super(assets);
		
        // One store task and one assign task are created per instance and reused for every asset,
        // so their inputs are overwritten before each execute.
        _assignTask = new AssignContentTask();
        _storeTask = new StoreNewContentTask();
        // Holds content stored for the assets processed so far. taskFailed and a failed
        // taskSuccessful delete everything in this list.
        _cleanupContentList = new ArrayList<ContentInfoEntity>();
        // Returned as the task result only when the whole task succeeds, so content is added here
        // only after its assignment has succeeded.
        _successfullyProcessedContentList = new ArrayList<ContentInfoEntity>();
        // Only assets that received master content are added, so this list can be shorter than the
        // asset list.
        _updateAssetList = new ArrayList<AssetEntity>(assets.size());        
	}

    /**
     * Process a single asset. This implementation will store any asset content
     * that exists in the asset and assign it to the asset.
     * 
     * @see com.eldanex.server.asset.task.AssetTask#processAsset(com.eldanex.server.asset.entity.AssetEntity,
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>processAsset()");

        // Create list of content info records to save
        ArrayList<ContentInfo> infoList = new ArrayList<ContentInfo>();
        // Master content comes first in infoList, followed by supporting content. Supporting
        // content without a master is rejected before anything is stored.
        AssetContentInfo contentInfo = asset.getAsset().getAssetContentInfo();
        if(contentInfo != null) {
            if(contentInfo.getMasterContent() != null) {
                infoList.add(contentInfo.getMasterContent());
            }
            if(contentInfo.getSupportingContentList() != null) {
                if(contentInfo.getMasterContent() == null) {
                    throw new BaseTeamsException(
                        "message.error.common.request-parameter-not-valid",
                        "Cannot save supporting asset content without master asset content",
                        asset.getAsset().getAssetId());
                }
                infoList.addAll(contentInfo.getSupportingContentList());
            }
        }
        // An asset with no master and no supporting content is skipped and still reported as
        // successful.
        if(!infoList.isEmpty()) {
            // Save the content
            _storeTask.setContentDataRequest(asset.getContentDataRequest());
            _storeTask.setContentInfo(infoList);
            TaskResult storeResult = (TaskResult)_storeTask.execute(request, session);
            if(!storeResult.isResultSuccessful()) {
                if(request.getBulkErrorHandlingAction() == 
                        BulkProcessingConstants.ErrorHandlingActions.STOP_AND_KEEP_ALREADY_PROCESSED) {
                    // Keep all previously assigned content
                    _cleanupContentList.clear();
                }
                throw new BaseTeamsException(
                    "message.error.content.store-content-failed",
                    "Unable to save content for asset " + 
                        asset.getAsset().getAssetId(),
                    asset.getAsset().getAssetId());
            }
            
            log.debug("Content saved");
            
            // Assign the content to the asset
            @SuppressWarnings("unchecked")
            List<ContentInfoEntity> contentList =
                (List<ContentInfoEntity>)storeResult.getResultObject();
            // Stored content is added to the cleanup list before the size check throws, so a
            // partial store is still deleted when the task fails.
            if(contentList == null) {
                throw new BaseTeamsException(
                    "message.error.common.internal-processing-error", 
                    "No content returned from StoreNewContentTask");
            }
            // Each ContentInfo is expected to produce exactly one stored entity. For example, one
            // master plus two supporting items must give three entities.
            if(contentList.size() != infoList.size()) {
                // Cleanup any content that was saved before we throw exception
                _cleanupContentList.addAll(contentList);
                throw new BaseTeamsException(
                    "message.error.common.internal-processing-error", 
                    "Unexpected value returned from StoreNewContentTask");
            }
            _cleanupContentList.addAll(contentList);
            // A failed assignment also leaves this asset out of _successfullyProcessedContentList.
            try {
                assignContent(asset, request, session, contentList);
            }
            catch(Throwable t) {
                // Handle error according to error handling rules
                if(request.getBulkErrorHandlingAction() == 
                        BulkProcessingConstants.ErrorHandlingActions.STOP_AND_KEEP_ALREADY_PROCESSED) {
                    // Keep all previously assigned content and set in cleanup
                    // list so that the new content will get cleaned up
                    _cleanupContentList.clear();
                    // The list is cleared first, so only this asset's new content is cleaned up
                    // later, and content already assigned to earlier assets is kept.
                    _cleanupContentList.addAll(contentList);
                }
                else if(request.getBulkErrorHandlingAction() == 
                        BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING) {
                    // Cleanup all content that was created as part of this asset
                    cleanupContent(contentList, request, session);
                }
                
                // Throwing here lets the base task apply its error-handling action. Non-Teams
                // errors are wrapped, with the original kept as the cause.
                if(t instanceof BaseTeamsException) {
                    throw (BaseTeamsException)t;
                }
                else {
                    throw new BaseTeamsException(
                        "message.error.content.store-content-failed", 
                        "Unable to assign content: " + t, 
                        t);
                }
            }
            // Update entity if successfully assigned content
			_successfullyProcessedContentList.addAll(contentList);
            
        }
        else if(log.isDebugEnabled()) {
            log.debug("Asset " + asset.getAsset().getAssetId() + " has no content to save");
        }
        log.trace("<<processAsset()");
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
    /**
     * Cleanup allocated resources if this task failed.
     * 
     * @param request
     * @param session
     * @see com.eldanex.server.asset.task.AssetTask#taskFailed(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void taskFailed(TaskRequest request, SecuritySession session) {
        // Deletes every content entity stored so far, including content already assigned to
        // earlier assets, unless the STOP_AND_KEEP branch has cut the list down to the last asset.
        cleanupContent(_cleanupContentList, request, session);
        
        super.taskFailed(request, session);
    }
    
    /**
     * Cleanup the specified list of content objects.
     * 
     * @param contentList
     *        The list of content to delete
     * @param request
     * @param session
     */
    private void cleanupContent(List<ContentInfoEntity> contentList, 
                                TaskRequest request, 
                                SecuritySession session) {
        log.trace(">>cleanupContent()");
        // The bulk action is switched to CONTINUE only while the delete runs, so one failed delete
        // does not stop the rest. It is then restored for the caller.
        BulkProcessingConstants.ErrorHandlingActions errAction = 
                                    request.getBulkErrorHandlingAction();
        ContentInfoEntity[] content = new ContentInfoEntity[contentList.size()];
        content = contentList.toArray(content);
        DeleteContentTask deleteTask = new DeleteContentTask(content, null, true);
        // Delete as much as possible, then restore the original error handling action
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        // Cleanup failures are logged and swallowed, so the error that triggered the cleanup is
        // the one that reaches the caller. Only BaseTeamsException is caught here.
        try {
            deleteTask.execute(request, session);
        }
        catch(BaseTeamsException bte) {
            log.warn("An error occurred during content cleanup");
            LogUtils.logException(bte, null, false);
        }
        request.setBulkErrorHandlingAction(errAction);
        log.trace("<<cleanupContent()");
    }
    
    /**
     * @see com.eldanex.server.asset.task.AssetTask#taskSuccessful(com.eldanex.server.common.task.TaskResult,
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void taskSuccessful(TaskResult result, 
                                  TaskRequest request, 
                                  SecuritySession session) {
        // Under CONTINUE_AND_PROCESS_REMAINING, each failed asset's content was already deleted in
        // processAsset, so running this again would delete the content of assets that succeeded.
        if(!result.isResultSuccessful() && (request.getBulkErrorHandlingAction() != 
                BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)) {
            log.info("Cleaning up failed content");
            cleanupContent(_cleanupContentList, request, session);
        }
        super.taskSuccessful(result, request, session);
    }
    

    /**
     * Assign the content to the asset and update the asset.
     * 
     * @param asset
     *        The asset to which the content will be assigned
     * @param request
     * @param session
     * @param contentList
     *        The list of content entities to assign to the asset
     * @throws BaseTeamsException
     */
    private void assignContent(AssetEntity asset,
                               TaskRequest request, 
                               SecuritySession session,
                               List<ContentInfoEntity> contentList) 
                               throws BaseTeamsException {
        
        // Create list of supporting content ids
        ArrayList<TeamsIdentifier> supportingContentIdList = 
                                new ArrayList<TeamsIdentifier>(contentList.size());
        TeamsIdentifier masterContentId = null;
        ContentInfo masterInfo = null;
        
        // Determine Master and Supporting
        for(Iterator<ContentInfoEntity> contentEntities = contentList.iterator(); contentEntities.hasNext(); ) {
            ContentInfoEntity entity = contentEntities.next();
            // Every kind other than "MASTER" counts as supporting content. A second master aborts
            // before any assignment.
            if(entity.getContentInfo().getContentKind().equals("MASTER")) {
                if(masterContentId != null) {
                    // Oops! More than 1 master content!
                    String err = "Asset " + asset.getAsset().getAssetId() + 
                        " has multiple master files specified. This is an invalid configuration. " +
                        "Master content ids: " + masterContentId + ',' + entity.getEntityId();
                    throw new BaseTeamsException(
                        "message.error.content.store-content-failed", 
                        err, 
                        asset.getAsset().getAssetId());
                }
                masterContentId = entity.getContentInfo().getId();
                masterInfo = entity.getContentInfo(); // Save reference to first master content
            }
            else {
                supportingContentIdList.add(entity.getContentInfo().getId());
            }
        }
        
        // Assign the content
        log.debug("Saving content assignments...");
        _assignTask.setAssignmentInfo(asset.getAsset().getAssetId(),
                                      masterContentId, 
                                      supportingContentIdList);
        TaskResult assignResult = (TaskResult)_assignTask.execute(request, session);
        if(assignResult.isResultSuccessful()) {
            log.debug("Assignment successful");
            // The asset fields are updated only after a successful assignment, and only when there
            // is master content. Supporting-only content leaves the entity unchanged.
            if(masterInfo != null) {                
                // Update the asset entity with master content info
                asset.setMasterContentId(masterContentId);
                asset.setLegacyMasterFilename(masterInfo.getName());
                asset.setLegacyMasterPath (masterInfo.getContentPath());
                asset.getAsset().setContentSize(masterInfo.getContentSize()); 
                asset.getAsset().setMimeType(masterInfo.getMimeType());
                // A null mime type, or one with no mapping, falls back to the preferences default
                // content type.
                if(masterInfo.getMimeType() != null){
                    asset.getAsset().setContentType(
                        getContentTypeForMimeType(
                            masterInfo.getMimeType(), request));
                } else {
                    log.warn("No mime type set");
                    
                    asset.getAsset().setContentType(
                        ContentUtils.getPreferncesDefaultContextType());
                }
                _updateAssetList.add(asset);
                log.debug("Asset updated");
            }
        }
        else {
            throw new BaseTeamsException(
                "message.error.content.store-content-failed",
                "Unable to assign content to asset " + 
                    asset.getAsset().getAssetId(),
                asset.getAsset().getAssetId());
        }
    }

    /**
     * @see com.eldanex.server.asset.task.UpdateAssetsTask#saveAssets(com.eldanex.server.asset.entity.AssetEntity[],
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void saveAssets(AssetEntity[] assets, 
                              TaskRequest request, 
                              SecuritySession session) throws BaseTeamsException {
        // Save the asset entities if requested and the update list is set
        if(super.isUpdateAssetEntities() && !_updateAssetList.isEmpty()) {
            // Assets are written only when the base class asks for entity updates. Otherwise the
            // fields set in assignContent are never saved.
            AssetEntityStorageManager.getInstance().updateAssets(
                _updateAssetList.toArray(new AssetEntity[_updateAssetList.size()]), 
                request.getStorageContext(), 
                session);
        }
    }
    
    /**
     * This method returns the content type associated with the 
     * specified <code>mimeType</code>
     * 
     * @param mimeType
     * @return a content type specified in the server
     * @throws BaseTeamsException
     */
    private String getContentTypeForMimeType(String mimeType, TaskRequest request) throws BaseTeamsException {
        String contentType = ContentUtils.getContentTypeForMimeType(mimeType, request);
        if(contentType == null) {
            log.warn("No mime type found for " + mimeType);
            contentType = ContentUtils.getPreferncesDefaultContextType();
        }
        return contentType;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	
    	// On failure the result object is left as set by the base task.
    	TaskResult result = super.executeTask(request, session);
    	
    	if(result.isResultSuccessful())
    		result.setResultObject(_successfullyProcessedContentList);
    	
    	return result;
    }

	@Override
	public void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
		// Passes on the value from setUpdateMetadataFlag, which is true unless it was changed.
		setUpdateAllMetadataFlag(batchMDUpdateHandler, updateMetadataFlag);
	}
	
	/**
	 * This method sets the "UpdateAll" flag, which controls whether the Metadata associated to all the asset is modified.
	 * 
	 * @param batchMDUpdateHandler
	 * @param updateAllMetadata
	 */
	private void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, boolean updateAllMetadata) {
		batchMDUpdateHandler.setUpdateAllMetadata(updateAllMetadata);
	}
}

package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingConstants.ErrorHandlingActions;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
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
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator.BatchHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that persists content for the assets in its parameter list.
 */
public class SaveAssetContentInfoTask extends UpdateAssetsTask
{
    /**
     * Stores and assigns content for each asset. Stored content is tracked so it can be deleted
     * when a later step fails, and the master content's details are copied onto the asset record.
     */
    private static final Log log = LogFactory.getLog(SaveAssetContentInfoTask.class);

    private AssignContentTask _assignTask;
    private StoreNewContentTask _storeTask;
    private List<ContentInfoEntity> _cleanupContentList;
    private List<ContentInfoEntity> _successfullyProcessedContentList;
    private List<AssetEntity> _updateAssetList;
    
    /**
     * Passed to the batch metadata handler through setUpdateAllMetadataFlag. It defaults to true.
     */
    private boolean updateMetadataFlag = true;
    
    /**
     * When true, cleanup deletes content even if other assets share it as thumbnail or preview.
     */
    private boolean isFromProcessImportJobTaskBulkImport=false;
    
    public void setFromProcessImportJobTaskBulkImport(
			boolean isFromProcessImportJobTaskBulkImport) {
		this.isFromProcessImportJobTaskBulkImport = isFromProcessImportJobTaskBulkImport;
	}
    
    public void setUpdateMetadataFlag(boolean flag) {
		this.updateMetadataFlag = flag;
	}

    /**
     * Constructor.
     * @param assets A list of asset entities that must be persisted. The content in these entities must
     * be ready for persistence (their input streams must be ready for reading, etc.)
     */
    public SaveAssetContentInfoTask(List<AssetEntity> assets)
    {
        super(assets);

        // One store task and one assign task are reused across all assets, and each asset resets
        // their inputs before they run.
        _assignTask = new AssignContentTask();
        _storeTask = new StoreNewContentTask();
        _cleanupContentList = new ArrayList<ContentInfoEntity>();
        _successfullyProcessedContentList = new ArrayList<ContentInfoEntity>();
        // Lists the assets whose master content changed. Only these are written by saveAssets.
        _updateAssetList = new ArrayList<AssetEntity>(assets.size());
    }


    protected AssetResult processAsset(AssetEntity asset, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>processAsset()");

        // Create a list of content that needs saving
        ArrayList<ContentInfo> infoList = new ArrayList<ContentInfo>();
        AssetContentInfo contentInfo = asset.getAsset().getAssetContentInfo();
        if (contentInfo != null)
        {
            ContentInfo mastercontentInfo = contentInfo.getMasterContent();
            if (mastercontentInfo != null)
            {
            	// Bitmap height and width from the asset metadata are copied onto the master
            	// content. Fields that are absent or null leave the content's own values in place, as
            	// does an asset without metadata (a file imported as it is, with no import transformer).
            	MetadataCollection mc = asset.getAsset().getMetadata() != null ? asset.getAsset().getMetadata() : new MetadataCollection();
            	MetadataField heightField = (MetadataField)mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT);
        		MetadataField widthField = (MetadataField)mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH);
        		
        		if(heightField!= null && !heightField.hasNullValue())
        		{
        			mastercontentInfo.setHeight(heightField.getValue().getIntValue());	
        		}
        		
        		if(widthField!= null && !widthField.hasNullValue())
        		{
        			mastercontentInfo.setWidth(widthField.getValue().getIntValue());
        		}
        		
                // The master always comes first in infoList, ahead of any supporting content.
                infoList.add(mastercontentInfo);
            }
            if (contentInfo.getSupportingContentList() != null)
            {
                // Supporting content can only be saved together with a master.
                if (contentInfo.getMasterContent() == null)
                {
                    throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
                            "Cannot save supporting asset content without master asset content",
                            asset.getAsset().getAssetId());
                }
                infoList.addAll(contentInfo.getSupportingContentList());
            }
        }

        // No point in doing anything else if there is no content to save
        if (!infoList.isEmpty())
        {
            // Save content
            _storeTask.setContentDataRequest(asset.getContentDataRequest());
            _storeTask.setContentInfo(infoList);
            TaskResult storeResult = _storeTask.execute(request, session);
            if (!storeResult.isResultSuccessful())
            {
                if (request.getBulkErrorHandlingAction() ==
                    BulkProcessingConstants.ErrorHandlingActions.STOP_AND_KEEP_ALREADY_PROCESSED)
                {
                    // Keep all previously assigned content
                    _cleanupContentList.clear();
                }
                throw new BaseTeamsException("message.error.content.store-content-failed",
                        "Unable to save content for asset " + asset.getAsset().getAssetId(),
                        asset.getAsset().getAssetId());
            }
            else
            {
                log.debug("Content saved");
                
                // Add content to the cleanup list in case something else goes wrong
                List<ContentInfoEntity> contentList = (List<ContentInfoEntity>)storeResult.getResultObject();
                if (contentList == null)
                {
                    throw new BaseTeamsException("message.error.common.internal-processing-error",
                            "No content returned from StoreNewContentTask");
                }
                else if (contentList.size() != infoList.size())
                {
                    _cleanupContentList.addAll(contentList);
                    throw new BaseTeamsException("message.error.common.internal-processing-error",
                            "Unexpected value returned from StoreNewContentTask");
                }
                // Content is queued for cleanup as soon as it is stored, so a failure later in
                // this asset or a later asset still removes it.
                _cleanupContentList.addAll(contentList);

                // Save assignments
                try
                {
                    assignContent(asset, request, session, contentList);
                }
                catch (Throwable t)
                {
                    /* The content in contentList is stored but not assigned. When stopping and
                     * keeping already processed content, only this asset's content stays queued
                     * for cleanup; when continuing with the remaining assets, it is cleaned up
                     * right away.
                     */
                    if (request.getBulkErrorHandlingAction() ==
                        BulkProcessingConstants.ErrorHandlingActions.STOP_AND_KEEP_ALREADY_PROCESSED)
                    {
                        // This drops earlier assets' content from the cleanup queue, so their
                        // stored content is kept. Only this asset's unassigned content is left for
                        // taskFailed to delete.
                        _cleanupContentList.clear();
                        _cleanupContentList.addAll(contentList);
                    }
                    else if (request.getBulkErrorHandlingAction() ==
                        BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                    {
                        // This asset's content is deleted at once and processing goes on. It also
                        // stays in _cleanupContentList, which taskSuccessful skips in this mode.
                        cleanupContent(contentList, request, session);
                    }

                    // The original BaseTeamsException is rethrown as it is. Any other Throwable,
                    // including an Error, is wrapped.
                    if (t instanceof BaseTeamsException)
                    {
                        throw (BaseTeamsException)t;
                    }
                    else
                    {
                        throw new BaseTeamsException("message.error.content.store-content-failed",
                                "Unable to assign content: " + t, t);
                    }
                }

                // We're all good, so move the content to the "successfully processed" list
                _successfullyProcessedContentList.addAll(contentList);
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("Asset " + asset.getAsset().getAssetId() + " has no content to save");
            }
        }

        log.trace("<<processAsset()");
        return AssetResult.SUCCESSFUL_RESULT;
    }


    protected void taskFailed(TaskRequest request, SecuritySession session)
    {
        cleanupContent(_cleanupContentList, request, session);

        super.taskFailed(request, session);
    }

    /**
     * Cleanup failures are logged and never thrown, so the original failure still decides the
     * outcome. The request's error handling action is restored afterwards.
     */
    private void cleanupContent(List<ContentInfoEntity> contentList, TaskRequest request, SecuritySession session)
    {
        log.trace(">>cleanupContent()");

        // Saved here because the action is changed during the delete and has to be put back.
        ErrorHandlingActions errAction = request.getBulkErrorHandlingAction();

         ContentInfoEntity[] content = contentList.toArray(new ContentInfoEntity[contentList.size()]);
        DeleteContentTask deleteTask = new DeleteContentTask(content, null, true);
         /* If the call is from ProcessImportJobTask, skip the check whether this content
         * is shared by source assets, so the content of the target copy assets is deleted
         */
        if(isFromProcessImportJobTaskBulkImport)
        	deleteTask.setIgnoreSharedThumbnailAndPreviewCheck(true);
          // This is not inside the if above, so it always runs.
          request.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        try
        {
            deleteTask.execute(request, session);
        }
        catch (BaseTeamsException bte)
        {
            log.warn("An error occurred during content cleanup");
            LogUtils.logException(bte, null, false);
        }

        // Puts back the action that was saved at the start.
        request.setBulkErrorHandlingAction(errAction);
        log.trace("<<cleanupContent()");
    }


    /**
     * In CONTINUE_AND_PROCESS_REMAINING mode, failed assets already deleted their own content.
     * Running cleanup here would also delete content that was assigned successfully.
     */
    protected void taskSuccessful(TaskResult result, TaskRequest request,
            SecuritySession session)
    {
        // In case of partial success, we need to cleanup. In case of failure, we should
        // have already done cleanup in the taskFailed handler
        if (!result.isResultSuccessful() &&
            request.getBulkErrorHandlingAction() != ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
        {
            log.info("Cleaning up failed content");
            cleanupContent(_cleanupContentList, request, session);
        }

        super.taskSuccessful(result, request, session);
    }


    /**
     * Assign content to the given asset. This will also update asset content info.
     * @param asset The asset in question
     * @param request The task request object
     * @param session The security session
     * @param contentList A list of content objects to be assigned
     * @throws BaseTeamsException
     */
    private void assignContent(AssetEntity asset, TaskRequest request, SecuritySession session,
            List<ContentInfoEntity> contentList) throws BaseTeamsException
    {
        // Split up the list
        ArrayList<TeamsIdentifier> supportingContentIdList =
            new ArrayList<TeamsIdentifier>(contentList.size());
        TeamsIdentifier masterContentId = null;
        ContentInfo masterInfo = null;
        Iterator<ContentInfoEntity> contentEntities = contentList.iterator();
        while (contentEntities.hasNext())
        {
            ContentInfoEntity entity = contentEntities.next();
            // Content is sorted by kind. At most one MASTER is allowed, and every other kind is
            // treated as supporting content.
            if (entity.getContentInfo().getContentKind().equals(
                    "MASTER"))
            {
                if (masterContentId != null)
                {
                    String err = "Asset " + asset.getAsset().getAssetId() +
                        " has multiple master files specified. This is an invalid configuration. Master content ids: " +
                        masterContentId + ',' + entity.getEntityId();
                    throw new BaseTeamsException("message.error.content.store-content-failed",
                            err, asset.getAsset().getAssetId());
                }
                masterContentId = entity.getContentInfo().getId();
                masterInfo = entity.getContentInfo();
            }
            else
            {
                supportingContentIdList.add(entity.getContentInfo().getId());
            }
        }

        // Assign the content
        log.debug("Saving content assignments...");
        // The master id may be null when only supporting content was stored. In that case the
        // asset's legacy fields below are left unchanged.
        _assignTask.setAssignmentInfo(asset.getAsset().getAssetId(),
                masterContentId, supportingContentIdList);
        TaskResult assignResult = _assignTask.execute(request, session);
        if (!assignResult.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.content.store-content-failed",
                    "Unable to assign content to asset " + asset.getAsset().getAssetId(),
                    asset.getAsset().getAssetId());
        }
        log.debug("Assignment successful");

        // Update legacy fields and last content state update
        if (masterInfo != null)
        {
            asset.setMasterContentId(masterContentId);
            asset.setLegacyMasterFilename(masterInfo.getName());
            asset.setLegacyMasterPath(masterInfo.getContentPath());
            asset.getAsset().setContentSize(masterInfo.getContentSize());
            asset.getAsset().setMimeType(masterInfo.getMimeType());
            // Records which user changed the content state and when.
            asset.getAsset().setContentStateUserId(session.getUserId());
            asset.getAsset().setContentStateLastUpdateDate(new Date());

            // The content type depends on the mime type
            if (masterInfo.getMimeType() != null)
            {
                asset.getAsset().setContentType(getContentTypeForMimeType(masterInfo.getMimeType(), request));
            }
            else
            {
                log.warn("No mime type set");
                asset.getAsset().setContentType(ContentUtils.getPreferncesDefaultContextType());
            }

            // Add to update list, which will handle persisting updated legacy info
            _updateAssetList.add(asset);
            log.debug("Asset updated");
        }
    }


    @Override
    protected void saveAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Only assets whose master content changed are written, and only when the base task is set
        // to update entities.
        if (super.isUpdateAssetEntities() && !_updateAssetList.isEmpty())
        {
            AssetEntityStorageManager.getInstance().updateAssets(
                    _updateAssetList.toArray(new AssetEntity[_updateAssetList.size()]), request.getStorageContext(), session);
        }
    }

    /**
     * This method returns the content type for the given mime type of the master content
     * @param mimeType The mime type
     * @param request The task request object
     * @return The content type
     * @throws BaseTeamsException
     */
    private String getContentTypeForMimeType(String mimeType, TaskRequest request) throws BaseTeamsException
    {
        String contentType = ContentUtils.getContentTypeForMimeType(mimeType, request);
        if (contentType == null )
        {
            // Unknown mime type, fall back to the default content type
            log.warn("No mime type found for " + mimeType);
            // Both an unknown mime type and a missing one fall back to the preferences default
            // content type.
            contentType = ContentUtils.getPreferncesDefaultContextType();
        }
        return contentType;
    }


    @SuppressWarnings("unchecked")
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // On success, the result object becomes the content that was stored and assigned,
        // replacing whatever the base task set.
        TaskResult result = super.executeTask(request, session);
        if (result.isResultSuccessful())
        {
            result.setResultObject(_successfullyProcessedContentList);
        }
        return result;
    }

    @Override
	public void setUpdateAllMetadataFlag(BatchHandler batchMDUpdateHandler)
	{
		// Overrides the base behaviour with the value from setUpdateMetadataFlag.
		boolean flag = updateMetadataFlag;
		setUpdateAllMetadataFlag(batchMDUpdateHandler,flag);
	}
    
    private void setUpdateAllMetadataFlag(BatchHandler batchMDUpdateHandler,
			boolean flag) {
		batchMDUpdateHandler.setUpdateAllMetadata(flag);
	}
    
    
}

package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.server.content.task.UpdateContentInfoTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.MetadataFieldConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * <p>Attaches thumbnail, preview, PDF preview and Mac resource content to the
 * asset specified. If there is already existing content for a replaced
 * rendition, the existing content is deleted after the asset has been updated
 * with the new content ids.</p>
 */
public final class ReplaceRenditionPreviewContentTask extends AssetTask
{
    //===========================================
    // Class Data

    private static final Log log = LogFactory.getLog(ReplaceRenditionPreviewContentTask.class);
    private static final TeamsIdentifier FILESYSTEM_MANAGER_ID = new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM");

    //===========================================
    // Instance Data

    private AssetEntity _asset;
    private ContentInfo _thumbnailInfo;
    private ContentInfo _previewInfo;
    private ContentInfo _pdf_previewInfo;
    private ContentInfo _mac_resourceInfo;
    private ContentInfo _fpoInfo;
    private ContentDataRequest _contentDataRequest;
    private boolean _restrictMimeType = true;

    /**
     * Initialize using an asset identifier.
     * @param assetId the asset identifier to attach the content to.
     * @param thumbnailInfo the thumbnail content to store for the asset.
     * @param previewInfo the preview content to store for the asset.      
     * @param contentDataRequest the data to associate with the new content
     * (data can be a file or byte[])
     */
    public ReplaceRenditionPreviewContentTask(AssetIdentifier assetId,
                                              ContentInfo thumbnailInfo,
                                              ContentInfo previewInfo,
                                              ContentDataRequest contentDataRequest)
    {
        super(assetId);
        _thumbnailInfo = thumbnailInfo;
        _previewInfo = previewInfo;
        _contentDataRequest = contentDataRequest;
    }

    /**
     * Initialize using an asset entity.
     * @param asset the asset to attach the content to.
     * @param thumbnailInfo the thumbnail content to store for the asset.
     * @param previewInfo the preview content to store for the asset.
     * @param pdf_previewInfo the PDF preview content to store for the asset.
     * @param mac_resourceInfo the Mac resource content to store for the asset.
     * @param contentDataRequest the data to associate with the new content
     * (data can be a file or byte[])
     */
    public ReplaceRenditionPreviewContentTask(AssetEntity asset,
                                              ContentInfo thumbnailInfo,
                                              ContentInfo previewInfo,
                                              ContentInfo pdf_previewInfo,
                                              ContentInfo mac_resourceInfo,
                                              ContentDataRequest contentDataRequest)
    {
        super(asset.asArray());
        _thumbnailInfo = thumbnailInfo;
        _previewInfo = previewInfo;
        _pdf_previewInfo = pdf_previewInfo;
        _mac_resourceInfo = mac_resourceInfo;
        _contentDataRequest = contentDataRequest;
    }

    /**
     * Initialize using an asset entity.
     * @param asset Asset
     * @param thumbnailInfo ContentInfo
     * @param previewInfo ContentInfo
     * @param pdf_previewInfo ContentInfo
     * @param contentDataRequest ContentDataRequest
     */
    public ReplaceRenditionPreviewContentTask(AssetEntity asset,
                                              ContentInfo thumbnailInfo,
                                              ContentInfo previewInfo,
                                              ContentInfo pdf_previewInfo,
                                              ContentDataRequest contentDataRequest)
    {
        super(asset.asArray());
        _thumbnailInfo = thumbnailInfo;
        _previewInfo = previewInfo;
        _pdf_previewInfo = pdf_previewInfo;
        _contentDataRequest = contentDataRequest;
    }

    /**
     * Fill in the content manager id, id and name of the specified content info.
     *
     * @throws com.eldanex.common.exception.BaseTeamsException general exception
     */
    private void prepareNewContentInfo(ContentInfo info, boolean isShared) throws BaseTeamsException
    {
        // set the content manager id to the requested one, or the filesystem
        if (info.getContentManagerId() == null || isShared)
        {
            if(_contentDataRequest != null && _contentDataRequest.getContentManagerId()!=null)
            {
                info.setContentManagerId(_contentDataRequest.getContentManagerId());
            }
            else
            {
                info.setContentManagerId(FILESYSTEM_MANAGER_ID);
            }
        }
        // assign a new unique id.
        if (info.getId() == null  || isShared)
        {
            info.setId(TeamsIdUtil.generateUniqueId());
        }

        // set the name of the content to be reasonable
        if (info.getName() == null)
        {
            if (info.getContentData() != null && info.getContentData().getFile() != null)
            {
                info.setName(info.getContentData().getFile().getName());
            }
            else if ("image/jpeg".equals(info.getMimeType()))
            {
                info.setName("renditionfile.jpg");
            }
            else if ("image/gif".equals(info.getMimeType()))
            {
                info.setName("renditionfile.gif");
            }
            else if (info.getMimeType()!= null && info.getMimeType().equalsIgnoreCase("application/pdf"))
            {
                info.setName("renditionfile.pdf");
            }
            else
            {
                info.setName("rendition");
            }
        }
    }

    /**
     * This abstract method must be implemented by all server tasks - it contains
     * the logic for executing a particular task.
     *
     * @param request  a <code>TaskRequest</code> object that describes the task to be executed
     * @param session  the session information associated with this execution.
     * @return the task result
     * @throws com.eldanex.common.exception.BaseTeamsException the exception describing the failure
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
                                     SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // validate the asset is locked and that they have content edit permission.
        super.validateAssetsAreLocked(super.getAssets(), session);
        if (!request.isPermissionsCheckingSuppressed())
        {
            super.validateAssetsHavePermission("text.securityPolicy.permission.ContentEditPermission");
        }
        else
        {
            log.debug("Suppressing permissions check.");
        }

		_asset = super.getAssets()[0];

        // Reference equality, not equals(): the caller passed one ContentInfo object for both
        // renditions. In that case both get fresh ids and manager ids in prepareNewContentInfo, so
        // the two stored records never share an id.
        boolean sharedInfo = (_thumbnailInfo == _previewInfo);
        if (sharedInfo && _thumbnailInfo != null)
        {
            // use a separate copy of the ContentInfo for the preview
            log.debug("User has supplied the same thumbnail and preview");
            // The clone is required because setContentKind and prepareNewContentInfo mutate the
            // object. Without it the preview would overwrite the thumbnail's kind and id, and only
            // one record would be stored.
            _previewInfo = _thumbnailInfo.clone();
        }

        // arrays for working with bulk content
        ArrayList<ContentInfo> newInfoList = new ArrayList<ContentInfo>(2);
        // Holds the old content ids. It is filled before the asset's ids are overwritten below,
        // because afterwards the old ids would be lost and their content could never be deleted.
        ArrayList<TeamsIdentifier> existingEntityIdList = new ArrayList<TeamsIdentifier>(2);
        // capture all the existing ids
        if (_asset.getThumbnailContentId() != null && _thumbnailInfo != null)
        {
            existingEntityIdList.add(_asset.getThumbnailContentId());
        }
        if (_asset.getPreviewContentId() != null && _previewInfo != null)
        {
            existingEntityIdList.add(_asset.getPreviewContentId());
        }
        if (_asset.getPdfPreviewEntity() != null &&  _pdf_previewInfo != null)
        {
            existingEntityIdList.add(_asset.getPdfPreviewContentId());
        }
        if (_asset.getMacResourceContentId() != null &&  _mac_resourceInfo != null)
        {
            existingEntityIdList.add(_asset.getMacResourceContentId());
        }
        if (_asset.getFpoContentId() != null && _fpoInfo != null)
        {
            existingEntityIdList.add(_asset.getFpoContentId());
        }

        // put in thumbnail if specified.
        if (_thumbnailInfo != null)
        {
            log.debug("Preparing thumbnail");
            newInfoList.add(_thumbnailInfo);
            _thumbnailInfo.setContentKind("THUMBNAIL");
            prepareNewContentInfo(_thumbnailInfo, sharedInfo);

            // ensure the old value does not get saved
            _asset.setThumbnailEntity(null);

            // copy the id to the asset
            _asset.setThumbnailContentId(_thumbnailInfo.getId());
        }

        // put in preview if specified.
        if (_previewInfo != null)
        {
            newInfoList.add(_previewInfo);
            _previewInfo.setContentKind("PREVIEW");
            prepareNewContentInfo(_previewInfo, sharedInfo);

            // ensure the old value does not get saved
            _asset.setPreviewEntity(null);

            // copy the id to the asset
            _asset.setPreviewContentId(_previewInfo.getId());
        }
        
        // Get default content manager IDs
        String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT","SERVER","DEFAULT_CONTENT_MANAGER_ID");
        // The rendition manager setting falls back to DEFAULT_CONTENT_MANAGER_ID when it is unset.
        String renditionContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT","SERVER","RENDITION_CONTENT_MANAGER_ID", defaultContentManagerId);

        // put in pdf rendition if specified.
        if (_pdf_previewInfo != null)
        {
            log.debug("Preparing pdf_preview rendition");
            newInfoList.add(_pdf_previewInfo);
            _pdf_previewInfo.setContentKind("PDFRENDITION");
            prepareNewContentInfo(_pdf_previewInfo, false);
            
            // set the rendition's content manager id (use default rendition content manager if provided, filesystem otherwise)
            if(StringUtils.isNotBlank(renditionContentManagerId))
            {
                _pdf_previewInfo.setContentManagerId(new TeamsIdentifier(renditionContentManagerId));
            }
            else 
            {
            	_pdf_previewInfo.setContentManagerId(FILESYSTEM_MANAGER_ID);
            }

            // ensure the old value does not get saved
            _asset.setPdfPreviewEntity(null);

            // copy the id to the asset
            _asset.setPdfPreviewContentId(_pdf_previewInfo.getId());
        }

        // put in mac rendition if specified.
        if (_mac_resourceInfo != null)
        {
            log.debug("Preparing macResource content rendition");
            newInfoList.add(_mac_resourceInfo);
            _mac_resourceInfo.setContentKind("RENDITION");
            // The mime type is forced before prepareNewContentInfo runs, so an unnamed Mac
            // resource is given the generic "rendition" name.
            _mac_resourceInfo.setMimeType("application/applefile");
            prepareNewContentInfo(_mac_resourceInfo, false);

            // set the mac resource rendition's content manager id (use default rendition content manager if provided, filesystem otherwise)
            if(StringUtils.isNotBlank(renditionContentManagerId))
            {
            	_mac_resourceInfo.setContentManagerId(new TeamsIdentifier(renditionContentManagerId));
            }
            else 
            { 
            	_mac_resourceInfo.setContentManagerId(FILESYSTEM_MANAGER_ID);
            }
            
            // ensure the old value does not get saved
            _asset.setMacResourceEntity(null);

            // copy the id to the asset
            _asset.setMacResourceContentId(_mac_resourceInfo.getId());
        }

        // put in the FPO rendition if specified (kept like the PDF rendition, in the rendition content manager)
        if (_fpoInfo != null)
        {
            newInfoList.add(_fpoInfo);
            _fpoInfo.setContentKind("RENDITION");
            prepareNewContentInfo(_fpoInfo, false);
            _fpoInfo.setContentManagerId(StringUtils.isNotBlank(renditionContentManagerId) ? new TeamsIdentifier(renditionContentManagerId) : FILESYSTEM_MANAGER_ID);
            _asset.setFpoContentId(_fpoInfo.getId());
        }

        // Save the new content info entities
        log.debug("Saving new content...");
        TaskResult<List<ContentInfoEntity>> saveTaskResult =
                new StoreNewContentTask(newInfoList, _contentDataRequest).execute(request, session);
        if (!saveTaskResult.isResultSuccessful())
        {
            throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg65545",
                    "Unable to save content",
                    saveTaskResult.getResultDetails());
        }
        
        // Only runs for a video asset that receives a new preview. The saved preview's location is
        // then copied onto the default video proxy's supporting content, and the lo-res metadata
        // fields are pointed at that proxy.
        if (_previewInfo!=null && "VIDEO".equals(_asset.getAsset().getContentType()))
        {
        List<ContentInfoEntity> resultEntities = saveTaskResult.getResultObject();
        ContentInfoEntity previewEntity = null;
        if (resultEntities == null)
        {
                throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg65545", "Unable to save content ",
                saveTaskResult.getResultDetails());
        }
        else
        {
            // Picks the first stored entity whose kind is PREVIEW. Only the preview gets that kind
            // in this task, so at most one entity matches.
            for (ContentInfoEntity p_contentInfoEntity : resultEntities)
            {
                    if ("PREVIEW".equals(p_contentInfoEntity.getContentInfo().getContentKind()))
                    {
                            previewEntity = p_contentInfoEntity;
                            break;
                    }
            }
        }
        if (previewEntity==null)
        {
                throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg65545", "Preview Content not saved ",
                saveTaskResult.getResultDetails());
        }
        RetrieveMetadataTask retrMetaTask = new RetrieveMetadataTask(new AssetIdentifier[] { _asset.getAsset().getAssetId() },
                new TeamsIdentifier[] {MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID,
                MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY });
        TaskResult<AssetIdMap<MetadataCollection>> result = retrMetaTask.execute(request, session);
        AssetIdMap<MetadataCollection> asset_mc = result.getResultObject();
        MetadataCollection mc = asset_mc.getAssociatedObjectForAssetId(_asset.getAsset().getAssetId());

        // find the index of the proxy flagged as default
        MetadataElement elem = mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
        // The default proxy is the first row of the set-default column whose value is "Y". If no
        // row is "Y", the index ends up one past the last row, and the bound check below resets it
        // to 0. Example: values [N, N] give index 2, which becomes 0.
        int defaultProxyIndex = 0;
        if (elem != null && elem instanceof MetadataTableField)
        {
            int index = 0;
            for (MetadataValue value : ((MetadataTableField) elem).getValues())
            {
                String isDefaultProxy = value.getStringValue();
                if("Y".equals(isDefaultProxy))
                {
                    break;
                }
                index++;
            }
            defaultProxyIndex = index;
        }
        if (elem != null)
        {
            elem = mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
            String supportinContentId = null;
            if (elem instanceof MetadataTableField 
                    && ((MetadataTableField) elem).getValues()!=null 
                    && ((MetadataTableField) elem).getValues().length>0 )
            {
                // Clamps the index to the proxy-id column. The two columns can differ in length,
                // for example 3 default flags but only 2 proxy ids.
                defaultProxyIndex = defaultProxyIndex<((MetadataTableField) elem).getValues().length?defaultProxyIndex:0;
                supportinContentId = ((MetadataTableField) elem).getValues()[defaultProxyIndex].getStringValue();
            }
            if (supportinContentId != null)
            {
                ContentInfoEntity suppContInfo = ContentInfoEntityStorageManager.getInstance()
                        .retrieveContentInfoEntity(new TeamsIdentifier(supportinContentId), false, request.getStorageContext());
                // The supporting record is given the preview's path, size, checksum and manager,
                // and is then re-marked SUPPORTING. This replaces the PREVIEW kind it copied from
                // the preview.
                copyContentProperties(previewEntity, suppContInfo);
                // set contentKind to Supporting
                suppContInfo.getContentInfo().setContentKind("SUPPORTING");
                List<ContentInfoEntity> contentInfoList = new ArrayList<ContentInfoEntity>();
                contentInfoList.add(suppContInfo);
                UpdateContentInfoTask updateTask = new UpdateContentInfoTask(contentInfoList);
                updateTask.execute(request, session);
                mc = new MetadataCollection();
                MetadataField loResLocation = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
                loResLocation.setValue(new MetadataValue(suppContInfo.getContentInfo().getContentPath()));
                MetadataField loResMimeType = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_MIME_TYPE);
                loResMimeType.setValue(new MetadataValue(suppContInfo.getContentInfo().getMimeType()));
                mc.addMetadataElement(loResLocation);
                // This collection holds only the two lo-res fields, so the save below writes just
                // those fields.
                mc.addMetadataElement(loResMimeType);
                SaveMetadataTask saveMetadataTask = new SaveMetadataTask(new AssetIdentifier[]{_asset.getAsset().getAssetId()},
                        mc);
                // Event sending is suppressed for this internal metadata save only; the caller's
                // original flag is restored afterwards. If execute throws, the flag is not
                // restored, because there is no finally block.
                boolean requestEventSuppressed = request.isEventSendingSuppressed();
                request.setEventSendingSuppressed(true);
                saveMetadataTask.execute(request, session);
                request.setEventSendingSuppressed(requestEventSuppressed);
            }
        }
        }

        // Update the asset with the new ids.
        log.debug("Updating asset with new content ids...");
        // The asset is updated only after the new content has been stored, and the old content is
        // deleted only after this update. If storing fails, the exception leaves the asset
        // pointing at its old, still-existing content.
        AssetEntityStorageManager.getInstance().updateAssets(
                _asset.asArray(), request.getStorageContext(), session);
        log.debug("Asset updated");

        // delete the existing data if we need to do so.
        if (!existingEntityIdList.isEmpty() && existingEntityIdList.size() > 0)
        {
            log.debug("Existing rendition content found.");
            deleteExistingContent(request, session, existingEntityIdList);
        }
        else
        {
            log.debug("Asset does not have existing rendition content");
        }
        
        // send rendition updated events
        if(_previewInfo != null)
        {
        	sendReditionUpdatedEvent(super.getAssets()[0].getAsset(), WorkflowEvents.ATTACH_PREVIEW_WF, session);
        }
        if(_pdf_previewInfo != null)
        {
        	sendReditionUpdatedEvent(super.getAssets()[0].getAsset(), WorkflowEvents.ATTACH_PDF_PREVIEW_WF, session);
        }
        if(_thumbnailInfo != null)
        {
        	sendReditionUpdatedEvent(super.getAssets()[0].getAsset(), WorkflowEvents.ATTACH_THUMBNAIL_WF, session);
        }
        log.trace("<<executeTask()");
        return new TaskResult();
    }

    /**
     * @param fpoInfo the FPO rendition content to store for the asset.
     */
    public void setFpoInfo(ContentInfo fpoInfo)
    {
        _fpoInfo = fpoInfo;
    }

    private void deleteExistingContent(TaskRequest request,
                                       SecuritySession session,
                                       ArrayList existingEntityIdList)
            throws BaseTeamsException
    {
        log.trace(">>deleteExistingContent()");
        TeamsIdentifier[] contentInfoIds = (TeamsIdentifier[])existingEntityIdList.toArray(
                new TeamsIdentifier[existingEntityIdList.size()]);
        if (contentInfoIds == null)
        {
            return;
        }
        Map<TeamsIdentifier, ContentInfoEntity> infoMap = ContentInfoEntityStorageManager.getInstance()
                .retrieveContentInfoEntitiesById(contentInfoIds,
                        request.getStorageContext());
        if (infoMap != null && !infoMap.isEmpty())
        {
            // Only entities that were actually found are deleted; ids with no stored entity are
            // skipped silently.
            ContentInfoEntity[] infos = infoMap.values().toArray(new ContentInfoEntity[infoMap.size()]);
            log.debug("Deleting content for previous thumbnail/preview...");
            TaskResult deleteResult = new DeleteContentTask(
                    infos, _contentDataRequest, true).execute(request, session);
            // A failed delete does not fail the task. The asset already references the new
            // content, so leftover old files are tolerated and only a warning is logged.
            if (!deleteResult.isResultSuccessful())
            {
                // a failure on delete is only logged, not treated as an error
                log.warn("Unable to remove content files...");
            }
        }
        log.trace("<<deleteExistingContent()");
    }

    /**
     * Loads the asset and validates the supplied rendition content infos.
     *
     * @param request a <code>TaskRequest</code> object containing the request parameters
     * @param session a <code>SecuritySession</code> object containing information about the
     *                user's security session
     * @throws com.eldanex.common.exception.BaseTeamsException the wrapper exception
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>validateRequestAndParameters()");
        
        // Assets must be loaded here, because executeTask reads getAssets()[0]. Only the first
        // asset is used.
        super.loadAssetsAndSetAssetIds(request, true, session);
        AssetEntity asset = super.getAssets()[0];

        // At least one of the five renditions must be supplied.
        if (_thumbnailInfo == null && _previewInfo == null && _pdf_previewInfo == null && _mac_resourceInfo == null && _fpoInfo == null)
        {
            throw new BaseTeamsException("ComponentMsg65540", "rendition info cannot all be null");
        }

        if (_thumbnailInfo != null)
        {
            super.assertParameterNotNull("thumbnailInfo.contentData", _thumbnailInfo.getContentData());

            // A file without a mime type passes this check. With _restrictMimeType on, the next
            // branch then rejects it as an invalid mime type.
            if (_thumbnailInfo.getMimeType() == null && _thumbnailInfo.getFile() == null)
            {
                throw new BaseTeamsException("ComponentMsg65540", "No mime type specified.");
            }
            else if (_restrictMimeType)
            {
                if (!"image/jpeg".equals(_thumbnailInfo.getMimeType())
                        && !"image/gif".equals(_thumbnailInfo.getMimeType()))
                {
                    throw new BaseTeamsException("ComponentMsg65540", "Invalid mime type: "
                            + _thumbnailInfo.getMimeType()
                            + "; expecting "
                            + "image/jpeg"
                            + " or "
                            + "image/gif");
                }
            }
        }

        if (_previewInfo != null)
        {
            super.assertParameterNotNull("previewInfo.contentData", _previewInfo.getContentData());

            if (_previewInfo.getMimeType() == null && _previewInfo.getFile() == null)
            {
                throw new BaseTeamsException("ComponentMsg65540", "No mime type specified.");
            }
            else if (_restrictMimeType)
            {
                // Video assets accept any preview mime type; other assets are limited to jpeg or
                // gif while the restriction is on.
                if(!"VIDEO".equals(asset.getAsset().getContentType())
                        && !"image/jpeg".equals(_previewInfo.getMimeType())
                        && !"image/gif".equals(_previewInfo.getMimeType()))
                {
                    throw new BaseTeamsException("ComponentMsg65540", "Invalid mime type: "
                            + _previewInfo.getMimeType()
                            + "; expecting "
                            + "image/jpeg"
                            + " or "
                            + "image/gif");
                }
            }
        }
        
        super.validateRequestAndParameters(request, session);
        
        log.trace("<<validateRequestAndParameters()");
    }

    /**
     * restrict the mime type of rendition types (thumbnails and previews) to be
     * only JPEG and GIF
     *
     * @param restrictMimeType - boolean flag
     */
    public void setRestrictMimeType(boolean restrictMimeType)
    {
        _restrictMimeType = restrictMimeType;
    }


	private void sendReditionUpdatedEvent(Asset asset, TeamsIdentifier eventId, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>generateReditionContentUpdatedEvent()");
		
		Event[] events = new Event[1];
        // Only slot 0 is filled, so index 1 stays null when the array is handed to the Event.
        NameValue[] nameValue = new NameValue[2];
        nameValue[0] = new NameValue("User Id", session.getUserId().toString());
        Event event = new Event(EventConstants.EventContextType.WORKFLOW, 8, eventId, nameValue);
        event.setObjectType("ASSET");
        event.setObjectName(asset.getName());
        event.setObjectId(asset.getAssetId().asString());
		
		events[0]=(event);
		EventPublisher.sendTeamsEvents(events, false, session);
		log.trace("<<generateReditionContentUpdatedEvent()");
	}
	
    /**
     * Copies the storage location and descriptive fields. The destination keeps its own id,
     * because id is not copied.
     */
    private void copyContentProperties(ContentInfoEntity source, ContentInfoEntity destination)
    {
        ContentInfo sourceInfo = source.getContentInfo();
        ContentInfo destinationInfo = destination.getContentInfo();
        destinationInfo.setContentChecksum(sourceInfo.getContentChecksum());
        destinationInfo.setContentFileName(sourceInfo.getContentFileName());
        destinationInfo.setContentKind(sourceInfo.getContentKind());
        destinationInfo.setContentPath(sourceInfo.getContentPath());
        destinationInfo.setContentSize(sourceInfo.getContentSize());
        destinationInfo.setContentManagerId(sourceInfo.getContentManagerId());
        destinationInfo.setHeight(sourceInfo.getHeight());
        destinationInfo.setMimeType(sourceInfo.getMimeType());
        destinationInfo.setName(sourceInfo.getName());
        destinationInfo.setStatus(sourceInfo.getStatus());
        destinationInfo.setStorageAttributesMap(sourceInfo.getStorageAttributesMap());
        destinationInfo.setTextContent(sourceInfo.getTextContent());
        destinationInfo.setUnitOfSize(sourceInfo.getUnitOfSize());
        destinationInfo.setWidth(sourceInfo.getWidth());

    }

}

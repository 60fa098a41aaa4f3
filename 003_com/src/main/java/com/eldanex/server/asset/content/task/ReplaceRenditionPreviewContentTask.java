package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.StoreNewContentTask;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replaces current Preview or Thumbnail content for a given asset with the specified content info.
 * The new content info must contain a content data and must refer to an content manager that is properly configured.
 * The previous content will be deleted.
 * This task can be used to create new Preview and Thumbnail at the same time or 
 * replace any one of them.
 */
public final class ReplaceRenditionPreviewContentTask extends AssetTask 
{
    private static final Log log = LogFactory.getLog(ReplaceRenditionPreviewContentTask.class);
    private static final TeamsIdentifier FILESYSTEM_MANAGER_ID = new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM");
    private static final String RENDITION_CONTENT_MANAGER_ID = Preferences.getPreference("IMPORT", "SERVER", "RENDITION_CONTENT_MANAGER_ID");
    
    private AssetEntity _asset;
    private ContentInfo _thumbnailInfo;
    private ContentInfo _previewInfo;
    private ContentInfo _pdf_previewInfo;
    private ContentInfo _mac_resourceInfo;
    private ContentDataRequest _contentDataRequest;
    
    /* false if task should allow any mime type; true (default) otherwise. */
	private boolean _restrictMimeType = true;
    
    /**
     * Constructor that takes asset id, thumbnail content info and preview content info.
     * The thumbnail and preview info list should contain minimally the preview content info and its content data.
     * Additional attributes such as content manager id, content info id, name and mime type can be set by the caller.
     * @param id assetIdentifier of asset. 
     * @param thumbnailInfo ContentInfo that represents the thumbnail. 
     * @param previewInfo ContentInfo that represents the preview. 
     * @param dataRequest ContentDataRequest for creating new content 
     */
    public ReplaceRenditionPreviewContentTask(AssetIdentifier id, ContentInfo thumbnailInfo, ContentInfo previewInfo, ContentDataRequest dataRequest)
	{
		super(id);
		_thumbnailInfo = thumbnailInfo;
		_previewInfo = previewInfo;
		_contentDataRequest = dataRequest;
	}
    
    /**
     * Constructor that takes one AssetEntity, thumbnail content info and preview content info.
     * The thumbnail and preview info list should contain minimally the preview content info and its content data.
     * Additional attributes such as content manager id, content info id, name and mime type can be set by the caller.
     * @param asset an AssetEntity. 
     * @param thumbnailInfo ContentInfo that represents the thumbnail. 
     * @param previewInfo ContentInfo that represents the preview. 
     * @param pdfPreviewInfo ContentInfo that represents the pdf preview (optional). 
     * @param macResourceInfo ContentInfo that represent macResources (optional). 
     * @param dataRequest ContentDataRequest for creating new content. 
     */
    public ReplaceRenditionPreviewContentTask(AssetEntity asset, 
    		ContentInfo thumbnailInfo, 
    		ContentInfo previewInfo,
    		ContentInfo pdfPreviewInfo, 
    		ContentInfo macResourceInfo, 
    		ContentDataRequest dataRequest)
    {
        super(asset.asArray());
        _thumbnailInfo = thumbnailInfo;
        _previewInfo = previewInfo;
        _pdf_previewInfo = pdfPreviewInfo;
        _mac_resourceInfo = macResourceInfo;
        _contentDataRequest = dataRequest;
    }
    
    /**
     * Constructor that takes one AssetEntity, thumbnail content info and preview content info.
     * The thumbnail and preview info list should contain minimally the preview content info and its content data.
     * Additional attributes such as content manager id, content info id, name and mime type can be set by the caller.
     * @param asset an AssetEntity. 
     * @param thumbnailInfo ContentInfo that represents the thumbnail. 
     * @param previewInfo ContentInfo that represents the preview. 
     * @param dataRequest ContentDataRequest for creating new content. 
     */
    public ReplaceRenditionPreviewContentTask(AssetEntity asset, ContentInfo thumbnailInfo, ContentInfo previewInfo, ContentDataRequest dataRequest)
    {
        super(asset.asArray());
        _thumbnailInfo = thumbnailInfo;
        _previewInfo = previewInfo;
        _contentDataRequest = dataRequest;
    }
    
    /**
     * Fills in the manager, id and name where the caller left them unset. A shared info is forced
     * to take a fresh id and the request's manager, so the thumbnail and its cloned preview never
     * keep the same id.
     */
    private void prepareNewContentInfo(ContentInfo info, boolean contentInfoIsShared) throws BaseTeamsException
    {
        if(info.getContentManagerId() == null || contentInfoIsShared)
        {
            //set content manager to that specified in request; or the default
            if(_contentDataRequest != null && _contentDataRequest.getContentManagerId() != null)
                info.setContentManagerId(_contentDataRequest.getContentManagerId());
            else
                info.setContentManagerId(FILESYSTEM_MANAGER_ID);
        }
        
        // A generated id is what the asset is pointed at below, so it must be set before the asset
        // fields are updated.
        if(info.getId() == null || contentInfoIsShared)
        {
            info.setId(TeamsIdUtil.generateUniqueId());
        }
        
        // The name comes from the attached file when there is one; otherwise it is picked by mime
        // type, and "rendition" is the fallback for any other type or a null type.
        if(info.getName() == null)
        {
            //set to default filename
            if(info.getContentData() != null && info.getContentData().getFile() != null)
            {
                info.setName(info.getContentData().getFile().getName());
            }
            else if("image/jpeg".equals(info.getMimeType()))
            {
            	info.setName("renditionfile.jpg");
            }
            else if("image/gif".equals(info.getMimeType()))
            {
            	info.setName("renditionfile.gif");
            }
            else if(info.getMimeType() != null && info.getMimeType().equalsIgnoreCase("application/pdf"))
            {
            	info.setName("renditionfile.pdf");
            }            
            else
            {
	            //generic fallback name
            	info.setName("rendition");
            }
        }    
    }

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
       
        //load assets and set up asset ids
        super.loadAssetsAndSetAssetIds(request, true, session);
        //check assets are locked
        //TODO: should this check be skipped? if the user has asset lock but attempts to perform some
        //operation on a secondary ref locked asset. 
        super.validateAssetsAreLocked(super.getAssets(), session);
        
        //check permissions
        if(!request.isPermissionsCheckingSuppressed()) 
        {
            super.validateAssetsHavePermission("text.securityPolicy.permission.ContentEditPermission");
        }
        else
        {
        	log.debug("Suppressing permissions check.");
        }
            
        _asset = super.getAssets()[0];
        
        // When the same object is passed for both thumbnail and preview, the preview becomes a
        // clone so that each one gets its own kind, id and content manager. The flag also holds
        // when both are null, in which case nothing is cloned.
        boolean sharedInfo = (_thumbnailInfo == _previewInfo);

        if(sharedInfo && _thumbnailInfo != null)
        {
        	log.debug("User has supplied the same thumbnail and preview");
            _previewInfo = (ContentInfo) _thumbnailInfo.clone();
        }
        
        ArrayList<ContentInfo> newInfoList = new ArrayList<ContentInfo>(2);
        ArrayList<TeamsIdentifier> existingEntityIdList = new ArrayList<TeamsIdentifier>(2);
        
        // Old ids are gathered before the asset fields are overwritten below, because afterwards
        // the old values are lost. Only kinds that are being replaced are queued for deletion.
        if(_asset.getThumbnailContentId() != null && _thumbnailInfo != null)
        {
        	//thumbnail content exists
        	existingEntityIdList.add(_asset.getThumbnailContentId());
        }
        
        if(_asset.getPreviewContentId() != null && _previewInfo != null)
        {
        	//preview content exists
        	existingEntityIdList.add(_asset.getPreviewContentId());
        }
        
        // This test is on the pdf preview entity rather than its id, unlike the other kinds.
        if(_asset.getPdfPreviewEntity() != null && _pdf_previewInfo !=null)
        {
        	//pdfpreview content exists
        	existingEntityIdList.add(_asset.getPdfPreviewContentId());
        }
        
        if(_asset.getMacResourceContentId() != null && _mac_resourceInfo !=null)
        {
        	//macResource content exists
        	existingEntityIdList.add(_asset.getMacResourceContentId());
        }

        //clear fields and setup and clear fields on thumbnail info
        if(_thumbnailInfo != null)
        {
            log.debug("Preparing thumbnail");
            
            newInfoList.add(_thumbnailInfo);
            
            _thumbnailInfo.setContentKind("THUMBNAIL");
            prepareNewContentInfo(_thumbnailInfo, sharedInfo);
            
            //clear thumbnail content info if one is associated
            _asset.setThumbnailEntity(null);
            _asset.setThumbnailContentId(_thumbnailInfo.getId());
        }
        
        if(_previewInfo != null)
        {
            newInfoList.add(_previewInfo);
            
        	_previewInfo.setContentKind("PREVIEW");
            prepareNewContentInfo(_previewInfo, sharedInfo);
            
            //clear preview content info id is one is associated
            _asset.setPreviewEntity(null);
            _asset.setPreviewContentId(_previewInfo.getId());
        }
        
        
        if(_pdf_previewInfo != null)
        {
        	
            log.debug("Preparing pdf_preview rendition");
            
            newInfoList.add(_pdf_previewInfo);
            
        	_pdf_previewInfo.setContentKind("RENDITION");
            prepareNewContentInfo(_pdf_previewInfo, false);
            
            // Rendition kinds ignore the manager chosen in prepareNewContentInfo. They take the
            // configured rendition manager, or the filesystem manager when that preference is
            // blank.
            if (StringUtils.isNotBlank(RENDITION_CONTENT_MANAGER_ID))
            {
                _pdf_previewInfo.setContentManagerId(new TeamsIdentifier(RENDITION_CONTENT_MANAGER_ID));
            }
            else
            {
            	_pdf_previewInfo.setContentManagerId(FILESYSTEM_MANAGER_ID);	
            }
            
            
            //clear pdfpreview content info if one is associated
            _asset.setPdfPreviewEntity(null);
            _asset.setPdfPreviewContentId(_pdf_previewInfo.getId());
        }
        
    	if(_mac_resourceInfo != null)
        {
            log.debug("Preparing macResource content rendition");
            
            newInfoList.add(_mac_resourceInfo);
            
            
            _mac_resourceInfo.setContentKind("RENDITION");
            // The mime type is forced before preparation, so the name fallback never sees the
            // caller's value.
            _mac_resourceInfo.setMimeType("application/applefile");
            
            prepareNewContentInfo(_mac_resourceInfo, false);
            
            if (StringUtils.isNotBlank(RENDITION_CONTENT_MANAGER_ID))
            {
            	_mac_resourceInfo.setContentManagerId(new TeamsIdentifier(RENDITION_CONTENT_MANAGER_ID));
            }
	        else
	        {
	        	_mac_resourceInfo.setContentManagerId(FILESYSTEM_MANAGER_ID);	
	        }	        
            
            //clear macResource content info if one is associated
            _asset.setMacResourceEntity(null);
            _asset.setMacResourceContentId(_mac_resourceInfo.getId());
        }
    	

        // save all content 
        log.debug("Saving new content...");
        // New content is stored before the asset is updated and before old content is deleted. A
        // failure here throws while the old content is still in place.
        TaskResult storeResult = new StoreNewContentTask(newInfoList, _contentDataRequest).execute(request, session);
        if(!storeResult.isResultSuccessful())
        {
            throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg65545", "Unable to save content", storeResult.getResultDetails());
        }
        
        log.debug("Updating asset with new content ids...");
        // This persists the new content ids that were set on the asset above.
        AssetEntityStorageManager.getInstance().updateAssets(_asset.asArray(), request.getStorageContext(), session);
        log.debug("Asset updated");
        
        // if we have new content files, we can delete the old content files from storage.
        if(!existingEntityIdList.isEmpty() && existingEntityIdList.size() >0)
        {
        	log.debug("Existing rendition content found.");
        	deleteExistingContent(request, session, existingEntityIdList);
        }
        else
        {
        	log.debug("Asset does not have existing rendition content");
        }
        
        log.trace("<<executeTask()");
        
        return new TaskResult();
    }

	/**
	 * Delete existing rendition content.
	 * 
	 * @param request
	 * @param session
	 * @param existingEntityIdList
	 * @throws BaseTeamsException
	 */
	private void deleteExistingContent(TaskRequest request,	SecuritySession session, ArrayList existingEntityIdList) throws BaseTeamsException {
		log.trace(">>deleteExistingContent()");
		
		// Get content info entities from existing content info ids
		TeamsIdentifier[] contentInfoIds = (TeamsIdentifier[])existingEntityIdList.toArray(new TeamsIdentifier[existingEntityIdList.size()]);
		
		if(contentInfoIds == null)
		{
			//should not happen
			return;
		}  
		
		Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(contentInfoIds, request.getStorageContext());
		
		// Ids that no longer resolve to an entity are skipped. If none resolve, no delete task
		// runs.
		if(map != null && !map.isEmpty())
		{
            ContentInfoEntity[] infos = map.values().toArray(new ContentInfoEntity[map.size()]);
            log.debug("Deleting content for previous thumbnail/preview...");
            TaskResult deleteResult = new DeleteContentTask(infos, _contentDataRequest, true).execute(request, session);
            if(!deleteResult.isResultSuccessful())
            {
                //not fatal; log warning only
                log.warn("Unable to remove content files...");
            }
        }
        
		log.trace("<<deleteExistingContent()");
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>validateRequestAndParameters()");
        
        // At least one of the four infos must be supplied. Only the thumbnail and preview are
        // checked further here.
        if(_thumbnailInfo == null && _previewInfo == null && _pdf_previewInfo == null && _mac_resourceInfo == null)
        {
            throw new BaseTeamsException("ComponentMsg65540", "rendition info cannot all be null");
        }
        
        if(_thumbnailInfo != null)
        {
            super.assertParameterNotNull("thumbnailInfo.contentData", _thumbnailInfo.getContentData());
                 
            // A file alone is enough to pass this check. With restriction on and a null mime type,
            // the next check rejects it as an invalid mime type.
            if(_thumbnailInfo.getMimeType() == null && _thumbnailInfo.getFile() == null)
            {
                throw new BaseTeamsException("ComponentMsg65540", "No mime type specified.");
            }
            
            // With restriction on, only the exact lowercase strings image/jpeg and image/gif are
            // accepted.
            if(_restrictMimeType && !"image/jpeg".equals(_thumbnailInfo.getMimeType())&&
            		!"image/gif".equals(_thumbnailInfo.getMimeType()))
            {
                throw new BaseTeamsException("ComponentMsg65540", "Invalid mime type: " + _thumbnailInfo.getMimeType() + "; expecting image/jpeg or image/gif");
            }
        }
        
        if(_previewInfo != null)
        {
            super.assertParameterNotNull("previewInfo.contentData", _previewInfo.getContentData());     
            
            if(_previewInfo.getMimeType() == null && _previewInfo.getFile() == null)
            {
                throw new BaseTeamsException("ComponentMsg65540", "No mime type specified.");
            }
            
            if(_restrictMimeType && !"image/jpeg".equals(_previewInfo.getMimeType())&&
            		!"image/gif".equals(_previewInfo.getMimeType()))
            {
                throw new BaseTeamsException("ComponentMsg65540", "Invalid mime type: " + _previewInfo.getMimeType() + "; expecting image/jpeg or image/gif");
            }
        }
        
        super.validateRequestAndParameters(request, session);

        log.trace("<<validateRequestAndParameters()");
    }
    
    /**
	 * @param restrictMimeType Set to true if only JPEG or GIF is allowed for thumbnail and preview. Default is true.
	 */
	public void setRestrictMimeType(boolean restrictMimeType) {
		this._restrictMimeType = restrictMimeType;
	}
	
}

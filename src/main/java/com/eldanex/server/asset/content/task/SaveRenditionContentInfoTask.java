package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task performs storage of asset rendition content and assigning the 
 * content to the assets handled by the {@link UpdateAssetsTask} parent 
 * class.
 * <p>
 * This task relies on the rendition content found in the asset returned by
 * {@link AssetEntity#getAsset()}.
 */
public class SaveRenditionContentInfoTask extends UpdateAssetsTask {
    private static final Log log = LogFactory.getLog(SaveRenditionContentInfoTask.class);
	/**
	 * Read only by setUpdateAllMetadataFlag(BatchHandler).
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
	
	// if we were created for a single asset with rendition content info
	private RenditionContentInfo _singleAssetRenditionInfo;
	/**
	 * Both single-asset fields stay null when the list constructor is used, so assetsLoaded then
	 * changes nothing.
	 */
	private ContentDataRequest _singleAssetContentDataRequest;
	
	/**
	 * Constructor for a list of assets.
	 * 
	 * @param assets
	 *        The assets
	 */
	public SaveRenditionContentInfoTask(List<AssetEntity> assets) {
		super(assets);
	}
	
	/**
	 * Constructor for a single asset and its Rendition Content Info.
	 * 
	 * @param assetId
	 * 			the single Asset Id
	 * @param renditionInfo
	 * 			the Rendition Content Info
	 * @param contentDataRequest
	 * 			the Content Data Request
	 */
	public SaveRenditionContentInfoTask(AssetIdentifier assetId, RenditionContentInfo renditionInfo, ContentDataRequest contentDataRequest) {
		super(assetId);
		_singleAssetRenditionInfo = renditionInfo;
		_singleAssetContentDataRequest = contentDataRequest;
	}

	/**
	 * If we have a single asset rendition info, we will set it and the content data request
	 * into the single asset that was loaded by the superclass. An exception is thrown if
	 * exactly one asset was not loaded.
	 */
	@Override
	protected void assetsLoaded(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The superclass must load the assets first, because the rendition info is placed onto the
		// loaded entity.
		super.assetsLoaded(request, session);
		// if we have a single asset rendition info, get the single asset
		if(_singleAssetRenditionInfo != null)
		{
			List<AssetEntity> assetList = super.getAssetList();
			// The single-asset constructor expects exactly one loaded asset. No asset or several
			// assets is treated as an internal error.
			if(assetList ==null || assetList.size() != 1)
			{
				throw new BaseTeamsException(
						"message.error.common.internal-processing-error", 
						"Unexpected problem loading assets");
			}
			
			AssetEntity asset = assetList.get(0);
			asset.getAsset().setRenditionContent(_singleAssetRenditionInfo);
			
			asset.setContentDataRequest(_singleAssetContentDataRequest);
		}
	}

	/**
     * Processes a single asset for the task. In this implementation, this 
     * method {@link #SaveRenditions(AssetEntity, RenditionContentInfo, TaskRequest, SecuritySession) 
     * saves renditions}.
     * 
     * @see com.eldanex.server.asset.task.AssetTask#processAsset(com.eldanex.server.asset.entity.AssetEntity,
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>processAsset()");
        // retrieve our rendition content info
        RenditionContentInfo rendInfo = asset.getAsset().getRenditionContent();
        
        // Renditions are saved only when at least one of the five rendition kinds is present.
        // Otherwise the asset is reported as successful without any save.
        if(rendInfo != null && 
        		(rendInfo.getThumbnailContent() != null || 
        		 rendInfo.getPreviewContent() != null ||
        		 rendInfo.getPdfPreviewContent() != null||
        		 rendInfo.getMacResourceContent() != null ||
        		 rendInfo.getFPOContent() != null))
        {
        	// save renditions
        	SaveRenditions(asset, rendInfo, request, session);
        }
        
        log.trace("<<processAsset()");
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
    /**
     * Save rendition data. Internally uses the {@link ReplaceRenditionPreviewContentTask}
     * class to perform the actual save.
     * 
     * @param asset
     * 			the Asset we are saving for
     * @param rendInfo
     * 			the save request containing render info
     * @param request
     * 			the task request object
     * @param session
     * 			the session we are for
     * @throws BaseTeamsException
     * 			Thrown on any error
     */
    private void SaveRenditions (AssetEntity asset, RenditionContentInfo rendInfo, TaskRequest request, SecuritySession session)
    throws BaseTeamsException
    {
    	log.trace(">>SaveRenditions()");

    	// Note that the thumbnail info or rendition info can be null, but at least one should be set
    	
    	// create and execute rendition save
    	ReplaceRenditionPreviewContentTask rendTask = new ReplaceRenditionPreviewContentTask(asset,
    			rendInfo.getThumbnailContent(),
    			rendInfo.getPreviewContent(),
    			rendInfo.getPdfPreviewContent(),
    			rendInfo.getMacResourceContent(),
    			asset.getContentDataRequest());
    	rendTask.setFpoInfo(rendInfo.getFPOContent());
    	// do not restrict the mime types of the renditions
    	rendTask.setRestrictMimeType(false);
    	// A failed save throws, so the base task's bulk error handling decides whether the
    	// remaining assets continue.
    	TaskResult result = rendTask.execute(request, session);
       	if(!result.isResultSuccessful()) {
    		throw new BaseTeamsException(
				"message.error.asset.content.save-rendition-failed", 
				"Unable to save thumbnail/preview for asset " + 
				asset.getAsset().getAssetId(),
				asset.getAsset().getAssetId());
    	}
       	log.trace("<<SaveRenditions()");        
    }
    
    @Override
    public void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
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

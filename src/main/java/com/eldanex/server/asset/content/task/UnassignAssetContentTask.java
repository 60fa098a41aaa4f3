/*
 * Unassigns content from each asset and clears the asset fields that point to it. In full mode,
 * processAsset runs an UnassignContentTask for the asset's id, then clears the master content
 * fields unless "MASTER" is protected. In either mode, it then clears the preview and thumbnail
 * ids unless their kind is protected. The thumbnail-and-preview-only flag and the list of
 * protected content kinds are set through the constructors.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.task.UnassignContentTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task unassigns content from the specified {@link AssetEntity}s and
 * clears the related asset fields. This task primarily wraps the 
 * {@link UnassignContentTask} task.
 */
public final class UnassignAssetContentTask extends UpdateAssetsTask {

    private static final Log log =
            LogFactory.getLog(UnassignAssetContentTask.class);
    
    /**
     * Name written into the asset when its master content fields are cleared.
     */
    private static String NOT_SPECIFIED = "NOT SPECIFIED";

	public UnassignAssetContentTask(AssetEntity[] assets, boolean unassignThumbnailAndPreviewOnly) {
		super(assets);
		setUnassignThumbnailAndPreviewOnly(unassignThumbnailAndPreviewOnly);
	}

	/**
	 * Kinds are matched as the strings "MASTER", "PREVIEW" and "THUMBNAIL"; a null list protects
	 * nothing.
	 */
	public UnassignAssetContentTask(AssetEntity[] assets, boolean unassignThumbnailAndPreviewOnly, List contentKindNotToDeleteList) {
		super(assets);
		setUnassignThumbnailAndPreviewOnly(unassignThumbnailAndPreviewOnly);
		_contentKindNotToDeleteList=contentKindNotToDeleteList;
	}
	
	public UnassignAssetContentTask(AssetIdentifier assetId, boolean unassignThumbnailAndPreviewOnly) {
		super(assetId);
		setUnassignThumbnailAndPreviewOnly(unassignThumbnailAndPreviewOnly);
	}
    
    /**
     * This method unassigns the content of the asset and clears the related
     * asset fields, except for the content kinds that are not to be deleted.
     * 
     * @see com.eldanex.server.asset.task.AssetTask#processAsset(com.eldanex.server.asset.entity.AssetEntity,
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>processAsset()");
                   
        // The only-flag skips both the content unassignment and the master field reset; thumbnail
        // and preview ids are still handled below.
        if(!_unassignThumbnailAndPreviewOnly) {         
            // Unassign all content
            UnassignContentTask unassignContentTask = new UnassignContentTask(asset.getAsset().getAssetId());
			unassignContentTask.execute(request, session);
			log.debug("Content entities unassigned.");    
			// Example: with the list ["PREVIEW"], the master fields are reset here, the thumbnail
			// id is cleared below and the preview id is kept.
			if(_contentKindNotToDeleteList==null || (_contentKindNotToDeleteList!=null && !_contentKindNotToDeleteList.contains("MASTER"))){
		            asset.setMasterContentId(null);                         
		            asset.setLegacyMasterFilename(null);
		            asset.setLegacyMasterPath(null);
		            
		            // The asset-level fields are reset only when an asset object is attached; the
		            // entity fields above are always cleared.
		            if(asset.getAsset() != null) {
		                asset.getAsset().setContentSize(null);
		                asset.getAsset().setMimeType(null);
		                asset.getAsset().setName(NOT_SPECIFIED);
		                asset.getAsset().setContentType("NONE");
		             }
			}
        }
        else {
            log.debug("Skipping content entity unassignment");
        }

        // This runs in both modes, so the only-flag narrows what is unassigned rather than
        // protecting renditions.
        if(_contentKindNotToDeleteList==null){
            asset.setPreviewContentId(null);
            asset.setThumbnailContentId(null);
        }else if(_contentKindNotToDeleteList!=null){
        	if(!_contentKindNotToDeleteList.contains("PREVIEW")){
        		 asset.setPreviewContentId(null);
        	}
        	
        	if(!_contentKindNotToDeleteList.contains("THUMBNAIL")){
       		 asset.setThumbnailContentId(null);
        	}
        }
        log.trace("<<processAsset()");
        
        return AssetResult.SUCCESSFUL_RESULT;
    }

	public void setUnassignThumbnailAndPreviewOnly(boolean unassignThumbnailAndPreviewOnly) {
		this._unassignThumbnailAndPreviewOnly = unassignThumbnailAndPreviewOnly;
	}

	/** unassign thumbnail & preview contents only **/
	private boolean _unassignThumbnailAndPreviewOnly = false;
	/**
	 * Compared with contains(), so entries must equal the kind strings exactly.
	 */
	private List _contentKindNotToDeleteList = null;
}

/*
 * Stores one keyframe image as thumbnail content for a video asset and points the asset at it.
 * executeTask loads and lock-checks the asset, then saves the bytes through StoreNewContentTask.
 * It reads the stored content entity back to learn its path and writes that path into the internal
 * thumbnail path metadata field with SaveMetadataTask. Last, it records the thumbnail entity and
 * content id on the asset entity and persists them. Each step uses what the one before produced,
 * so the order of these calls must be kept.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.StoreNewContentTask;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SavePrimaryKeyframeTask extends AssetTask {

	AssetIdentifier _videoAssetId;
 	AssetEntity _videoAssetEntity;
 	/**
 	 * Raw image bytes to store; executeTask always labels them image/jpeg and names them with a
 	 * .jpg suffix, whatever their actual format.
 	 */
 	byte[] _primaryKeyframe;
 	/**
 	 * Filled in executeTask from the rendition content manager preference and used only for the
 	 * content stored here.
 	 */
 	private TeamsIdentifier _contentManagerId;
 	
    private static final Log log = LogFactory.getLog(SavePrimaryKeyframeTask.class);
    
    
    public SavePrimaryKeyframeTask(AssetIdentifier videoAssetId,byte[] keyFrame) {
    	super(videoAssetId);
    	_videoAssetId = videoAssetId;
    	_primaryKeyframe = keyFrame;
    }
    
    /**
     * Passes the entity to the base class as a one-element array; executeTask still calls
     * loadAssetsAndSetAssetIds and takes the first asset from getAssets.
     */
    public SavePrimaryKeyframeTask(AssetEntity videoAssetEntity,byte[] keyFrame) {
    	super(videoAssetEntity.asArray());
    	_primaryKeyframe = keyFrame;
    }
    /**
     * Performs no checks, so a null keyframe array only surfaces when executeTask reads its
     * length, as a NullPointerException.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    }
 
 
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		TaskResult result = null;
		
		ContentInfo contentInfo = new ContentInfo();
		ContentDataRequest contentDataRequest = new ContentDataRequest();
		
		// The asset must be loaded and locked before anything is stored; the first loaded asset is
		// treated as the video.
		super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(super.getAssets(), session);  
        _videoAssetEntity = super.getAssets()[0];
  		
       
       
		contentInfo.setContentBytes(_primaryKeyframe);
		contentInfo.setContentSize((long)_primaryKeyframe.length);
		contentInfo.setContentKind("THUMBNAIL");
		
		// The content manager comes from the IMPORT/SERVER preference RENDITION_CONTENT_MANAGER_ID
		// and falls back to ELDANEX.CONTENT.FILESYSTEM when the preference is unset.
		String renditionContentMgrId = Preferences.getPreference("IMPORT", "SERVER",
                "RENDITION_CONTENT_MANAGER_ID", "ELDANEX.CONTENT.FILESYSTEM");
		
		this._contentManagerId = new TeamsIdentifier(renditionContentMgrId);
        contentInfo.setContentManagerId(_contentManagerId);
        // A unique id is assigned up front because the stored content is later looked up by this
        // same id and the file name is built from it, so an id string abc gives the name abc.jpg.
        contentInfo.setId(TeamsIdUtil.generateUniqueId());
        contentInfo.setMimeType("image/jpeg");
		ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>(1);
						
		StringBuffer nameBuf = new StringBuffer(contentInfo.getId().asString());
		nameBuf.append(".jpg");
		contentInfo.setName(nameBuf.toString());
		contentInfoList.add(contentInfo);
		
		log.debug("Saving new content...");
		// The ContentDataRequest passed along is empty; the image bytes travel inside contentInfo
		// itself.
		result = new StoreNewContentTask(
				contentInfoList.toArray(new ContentInfo[contentInfoList.size()]), contentDataRequest).execute(request, session);

		// A failed store aborts before any metadata or asset change, with details taken from the
		// bulk result.
		if (!result.isResultSuccessful()) {
			throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg65545",
					"Unable to save content", result.getResultDetails());
		}
	
		log.debug("Updating asset with new content id and location...");
		// Reloaded from storage because the content path is read from the stored entity, not from
		// the ContentInfo built above.
		ContentInfoEntity contentInfoEntity = ContentInfoEntityStorageManager.getInstance()
                .retrieveContentInfoEntity(contentInfo.getId(),request.getStorageContext());
		 String keyframeThumbnailLocation = contentInfoEntity.getContentInfo().getContentPath();
		 if (log.isDebugEnabled()) {
			 log.debug("Thumbnail location: " + keyframeThumbnailLocation);
		 }
		 
		 // add keyframe jpg
		MetadataCollection metadataCollection = new MetadataCollection();
		
		MetadataField thumbnailLocation =
				new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_THUMBNAIL_PATH);
		thumbnailLocation.setValue(new MetadataValue(keyframeThumbnailLocation));
		metadataCollection.addMetadataElement(thumbnailLocation);
		
		 // Saves only the thumbnail path field on the video asset; its result becomes this task's
		 // return value.
		 SaveMetadataTask task = new SaveMetadataTask(_videoAssetEntity.asArray(), metadataCollection);    
       
         result = task.execute(request, session);
         log.info("Save complete.");
         
         // On failure the exception is thrown before the asset entity's thumbnail fields are set
         // or persisted.
         if ( !result.isResultSuccessful() ) {  // stop all
             log.error("Save failed.");
             throw new BaseTeamsException(
                     "message.error.video.save.keyframe.thumbnail",
                     "Unable to save keyframe thumbnail for asset " );
         }
         
         
        
       
         // update the thumbnail metadata in memory
		_videoAssetEntity.setThumbnailEntity(contentInfoEntity);
		_videoAssetEntity.setThumbnailContentId(contentInfo.getId());
		
		
		 // Persists the thumbnail entity and content id set just above.
		 AssetEntityStorageManager.getInstance().updateAssets(_videoAssetEntity.asArray(), 
				 request.getStorageContext(), session);
		log.info("Asset updated");
        
        
        log.trace("<<executeTask()");
        
        // Returns the SaveMetadataTask result, which is successful once this point is reached.
        return result;
	}



}

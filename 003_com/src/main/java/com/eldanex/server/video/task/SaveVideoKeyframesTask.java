/*
 * Saves a video asset's keyframes and its primary thumbnail. executeTask loads the asset, checks
 * that it is locked, and then handles each keyframe in list order. For each one it reads the
 * frame-rate metadata, turns the SMPTE timecode into milliseconds and hands the keyframe to
 * saveKeyframe. saveKeyframe stores the thumbnail bytes as new content, then either creates a
 * keyframe entity or repoints an existing one at that content after deleting the old content. The
 * keyframe chosen by _primaryKeyframeId is also passed to SavePrimaryKeyframeTask, and the
 * caller's keyframe objects are changed in place.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.storage.StorageConstants;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.util.VideoKeyFrameUtil;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;
import com.eldanex.video.VideoTimecodeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves the given keyframes of a video asset, storing each keyframe image
 *  as content, and saves the primary keyframe as the asset thumbnail.
 *
 */
public class SaveVideoKeyframesTask extends AssetTask {

    private static final Log log = LogFactory.getLog(SaveVideoKeyframesTask.class);
	/**
	 * Passed to the superclass as the only asset id, and used both for metadata lookup and as the
	 * owner of every stored keyframe.
	 */
	private AssetIdentifier _videoAssetId = null;
	private AssetEntity     _videoAssetEntity;
	
	/**
	 * A position in _videoKeyframes, not an entity id; -1 selects the first keyframe, and a value
	 * outside the list means no keyframe is saved as primary.
	 */
	private int _primaryKeyframeId;
	
    /**
     * The elements of this list are modified in place: msec timecode, object id and, for new
     * keyframes, asset id are set on them.
     */
    List<VideoKeyframe> _videoKeyframes; 
    

    /**
     * Always throws, so the task can only be built with an asset id, a keyframe list and a primary
     * index.
     */
    public SaveVideoKeyframesTask() {
    	throw new IllegalArgumentException("use alternative constructor");
    }
    
    public SaveVideoKeyframesTask(AssetIdentifier videoAssetId, List<VideoKeyframe> videoKeyframes,int keyframeId) {
        super(videoAssetId);
    	this._videoAssetId = videoAssetId;
        this._videoKeyframes = videoKeyframes;
        _primaryKeyframeId = keyframeId;
    }
    

  
    /**
     * Stops at the first BaseTeamsException, so keyframes earlier in the list stay saved. The
     * returned result is whatever the last sub-task produced, or an empty TaskResult when the list
     * is empty.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>SaveVideoKeyframesTask");

        TaskResult result = new TaskResult();

        // load asset entity
	    super.loadAssetsAndSetAssetIds(request, true, session);
	     // check assets are locked
	    super.validateAssetsAreLocked(super.getAssets(), session);  
	    // Only one asset id was given to the superclass, so the first loaded asset is the video.
	    _videoAssetEntity = super.getAssets()[0];
	   
        
   
    	if(log.isDebugEnabled()) {
    		log.debug("Size of video keyframe list is ["+ _videoKeyframes.size() +"].");
    	}

        try {
        	
          log.debug("Saving keyframes...");
          for (int i = 0; i < _videoKeyframes.size(); i++) {
        	VideoKeyframe videoKeyframe = _videoKeyframes.get(i);

            log.debug("Calculate msec from smpte");
            // Convert smpte keyframe to msec.
            // There must be a frame rate on the asset, otherwise this cannot be calculated.
            
            
            RetrieveMetadataTask task = new RetrieveMetadataTask(_videoAssetEntity.asArray(), MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE.asTeamsIdArray());
 
            // result is reassigned here and again by SavePrimaryKeyframeTask, so executeTask
            // returns the last of these results rather than one built by this task.
            result = task.execute(request, session);
             
             // the result should have one asset.
             AssetIdMap map = (AssetIdMap)result.getResultObject();
             
             // get the frame rate field of the asset
             MetadataCollection mc = (MetadataCollection)map.getAssociatedObjectForAssetId(_videoAssetId);
             MetadataField field =
            	 (MetadataField)mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
             
            // A null frame rate stops the whole save, because the millisecond timecode cannot be
            // derived from the SMPTE value without it.
            if( field.getValue() == null ) {
                log.error("Frame rate has not been set on asset with ID: " + _videoAssetEntity.getEntityId() + ", cannot convert keyframe smpte timecodes to msec.");

                throw new BaseTeamsException( "message.error.video.not.video.asset",
                        "Frame rate has not been set on asset with ID: " + _videoAssetId + ", cannot convert keyframe smpte timecodes to msec." );
            }
            
            float frameRate = field.getValue().getFloatValue();
            log.debug("FrameRate " + frameRate);
            // The converted value is cast to int, so any fractional millisecond is dropped.
            int msec = (int) VideoTimecodeUtil.convertSmpteToMsec(videoKeyframe.getSmpteTimecode(), frameRate);
            videoKeyframe.setMsecTimecode(msec);

            // Must run after setMsecTimecode so that a newly created entity is stored with the
            // millisecond timecode.
            saveKeyframe(_videoAssetId, videoKeyframe, request, session);
            
            // With _primaryKeyframeId -1 only i == 0 matches. With 2, the third keyframe becomes
            // the thumbnail. With 5 and a list of three, no thumbnail is saved.
            if((_primaryKeyframeId == -1 && i == 0)|| _primaryKeyframeId == i ){
            	
            	SavePrimaryKeyframeTask keyframeTask = new SavePrimaryKeyframeTask(_videoAssetId,videoKeyframe.getThumbnail());
            	result = keyframeTask.execute(request, session);
            	
            }       
          }
        }
        catch (BaseTeamsException e) {
        	// The exception is logged with the asset id and rethrown unchanged, so callers still
        	// see the original error.
        	StringBuilder builder =
        		new StringBuilder("Save Video Keyframes task failed for video asset [").
        			append(_videoAssetId).
        			append("].");
            log.error(builder.toString(), e);
            throw e;
        }
        log.trace("<<SaveVideoKeyframesTask");
        return result;
    }
    
    /**
     * Only null checks are made: an empty keyframe list passes, and executeTask then saves
     * nothing.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        assertParameterNotNull("Video Asset ID", _videoAssetId);
        assertParameterNotNull("Video Keyframes", _videoKeyframes);
    }
    
    
    /**
     * Content is always stored before the lookup, so even a new keyframe gets its object id from
     * storeKeyframeContent, which sets it on videoKeyframe before createKeyFrameEntity runs.
     */
    private void saveKeyframe(AssetIdentifier assetId, VideoKeyframe videoKeyframe, TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	log.trace(">>>SaveKeyframe");
    	
    	// save the reference image through a standard content task
    	//  and then associate the resultant content to the
    	//  keyframe object

    	if (log.isDebugEnabled()) {
    		log.debug("Saving keyframe smpte ["+ videoKeyframe.getSmpteTimecode() +
    				"], msec ["+ videoKeyframe.getMsecTimecode() +"], for assetId [" + assetId + "].");
    	}
    	// This may return null when the store yields no entity; an existing keyframe then
    	// keeps its current content and object id.
    	TeamsIdentifier keyframeObjectId = storeKeyframeContent(assetId, videoKeyframe, request, session);

    	
    	// See whether keyframe at smpte time code already exists.
    	// Keyframe is stored by assetId and smpte Id
    	VideoKeyframeEntity keyframeEntity = getKeyframeEntity(assetId, videoKeyframe, request);
    	
    	// If keyframe does not already exist, create it
    	if (keyframeEntity == null) {
        	// Sets the owning asset on the keyframe object so that the created entity is tied to
        	// the video.
        	videoKeyframe.setAssetId(_videoAssetId);
        	VideoKeyframeEntityStorageManager.getInstance().createKeyFrameEntity(videoKeyframe, request.getStorageContext());
        	
        	// save any text tracks associated with the key frame.
        	VideoTextTrack[] tracks = videoKeyframe.getVideoTextTracks();
        	// Text tracks are saved only when a new keyframe entity is created, not when an
        	// existing one is updated.
        	if ((tracks != null) && (tracks.length > 0)) {
        		VideoKeyFrameUtil.saveVideoTextTracks(assetId, tracks, request, session);
        	}
    	}
    	// Otherwise, replace the content.  If it already had content, delete it.
    	else if (keyframeObjectId != null) {
    		// replace content object
    		// to keep the reference image up to date
    		deleteOldContent(keyframeEntity.getVideoKeyframe().getObjectId(), request, session);
    		// The old object id is read for deletion before it is overwritten here. Reversing the
    		// order would delete the new content instead.
    		keyframeEntity.getVideoKeyframe().setObjectId(keyframeObjectId);
        	// If storeKeyframeContent returned null, this branch is skipped, and the existing
        	// entity keeps its old content unchanged.
        	VideoKeyframeEntityStorageManager.getInstance().updateKeyframeEntity(keyframeEntity, request.getStorageContext());
    	}

    	log.trace("<<<SaveKeyframe");
    }
    
    /**
     * Wraps the thumbnail bytes in a single ContentInfo, runs StoreNewContentTask, and takes the
     * id of the first returned entity. That id is set on the keyframe and also returned; null is
     * returned when no entity comes back.
     */
    private TeamsIdentifier storeKeyframeContent(AssetIdentifier assetId, VideoKeyframe videoKeyframe, 
    		TaskRequest request, SecuritySession session) 
    throws BaseTeamsException {
    	log.trace(">>>StoreKeyframeContent");
    	
		if (log.isDebugEnabled()) {
			log.debug("Storing content for keyframe - assetId [" + assetId + "]"
					+ ", smpte [" + videoKeyframe.getSmpteTimecode() + "], "
					+ "msec [" + videoKeyframe.getMsecTimecode() + "].");
		}

		// get mime type
    	String mimeType = videoKeyframe.getDataMimeType();
    	// A keyframe without a mime type is stored as JPEG.
    	if (mimeType == null) {
    		mimeType = "image/jpeg";
    		log.debug("Defaulting keyframe data mime type to JPEG.");
    	}
    	
    	// get content manager id
    	TeamsIdentifier contentManagerId = getContentManagerId();
    	
    	// Not needed if we are storing content as byte array.
    	ContentDataRequest contentDataRequest = null;

    	// create content object
    	ContentInfo contentInfo = new ContentInfo();
    	// Bytes are supplied directly on the ContentInfo, which is why contentDataRequest stays
    	// null.
    	contentInfo.setContentBytes(videoKeyframe.getThumbnail());
    	contentInfo.setContentKind("KEYFRAME");
    	contentInfo.setName("keyframe");
    	contentInfo.setMimeType(mimeType);
    	contentInfo.setContentManagerId(contentManagerId);
    	ContentInfo[] contentInfoArray = { contentInfo };
    	
    	// run task to store new content
    	StoreNewContentTask task = new StoreNewContentTask(contentInfoArray, contentDataRequest);
    	TaskResult taskResult = task.execute(request, session);
    	Object resultObject = taskResult.getResultObject();
    	// Unchecked cast: StoreNewContentTask is expected to return a List of ContentInfoEntity as
    	// its result object.
    	List<ContentInfoEntity> entityList = (List<ContentInfoEntity>) resultObject;
    	if ((entityList == null) || (entityList.size() == 0)) {
    		log.error("StoreNewContentTask returned null or empty content info entity list.");
    		return null;
    	}
    	
    	// Get content object identifier from entity list result.
    	// Set on the video keyframe communication object.
    	ContentInfoEntity entity = entityList.get(0);
    	// Only the first entity is used, since exactly one ContentInfo was submitted.
    	TeamsIdentifier  objectId =  entity.getContentInfo().getId();
    	videoKeyframe.setObjectId(objectId);
    	
		if (log.isDebugEnabled()) {
			log.debug("Stored content for keyframe - objectId [" + objectId + "] - " 
					+ "assetId [" + assetId + "]"
					+ ", smpte [" + videoKeyframe.getSmpteTimecode() + "], "
					+ "msec [" + videoKeyframe.getMsecTimecode() + "].");
		}

    	log.trace("<<<StoreKeyframeContent");
    	return objectId;
    }
    
    
    /**
     * Reads the content manager id for keyframe content from the
     * IMPORT/SERVER/KEYFRAME_CONTENT_MANAGER_ID preference. It falls back to the filesystem
     * content manager when the preference is not set.
     */
    private TeamsIdentifier getContentManagerId() {
    	log.trace(">>>GetContentManagerId");
    	String component = "IMPORT";
    	String key = "SERVER";
    	String name = "KEYFRAME_CONTENT_MANAGER_ID";
    	String defaultValue = StorageConstants.CONTENT_MANAGER_ID_FILESYSTEM.asString();
    	String id = Preferences.getPreference(component, key, name, defaultValue);
    	if (log.isDebugEnabled()) {
    		log.debug("Content Manager Id for Keyframe content [" + id +  "].");
    	}
    	log.trace(">>>GetContentManagerId");
    	return new TeamsIdentifier(id);
    }
    
    
    /**
     * Looks up an existing keyframe by asset and timecode, using the same SMPTE value as start and
     * end with positions 1 to 1. That makes it an exact-timecode match; if several entities come
     * back, the first is used, and null means none exists.
     */
    private VideoKeyframeEntity getKeyframeEntity(AssetIdentifier assetId, VideoKeyframe videoKeyframe, TaskRequest request)
    throws BaseTeamsException {
    	log.trace(">>>GetKeyframeEntity");
    	
    	StorageContext storageContext = request.getStorageContext();

    	// See whether keyframe at smpte time code already exists.
    	// Keyframe is stored by assetId and smpte Id
    	String smpteIn  = videoKeyframe.getSmpteTimecode();
    	String smpteOut = videoKeyframe.getSmpteTimecode();
    	int positionIn  = 1;
    	int positionOut = 1;
    	List keyframeEntityList = VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframes(
    			assetId, smpteIn, smpteOut, positionIn, positionOut,
    			storageContext);
    	VideoKeyframeEntity entity = null;
    	if ((keyframeEntityList != null) && (keyframeEntityList.size() > 0)) {
    		entity = (VideoKeyframeEntity) keyframeEntityList.get(0);
    	}
    	if (log.isDebugEnabled()) {
    		if (entity == null) {
    			log.debug("Did not find keyframe for smpte time code [" + smpteIn + "].");
    		}
    		else {
    			log.debug("Did find keyframe for smpte time code [" + smpteIn + "].");
    		}
    	}
    	log.trace("<<<GetKeyframeEntity");
    	return entity;
    }
    

	/**
	 * Fetches the content entity for objectId and deletes it with deletion errors ignored. Missing
	 * content returns quietly, and a failed delete is only logged, so saveKeyframe still updates
	 * the entity to the new content.
	 */
	private void deleteOldContent(TeamsIdentifier objectId, TaskRequest request, SecuritySession session) 
	throws BaseTeamsException {
		log.trace(">>>DeleteOldContent");
		
		if (log.isDebugEnabled()) {
			log.debug("Deleting content for content id [" + objectId + "] ...");
		}
		
		// get entity corresponding to the content identifier
		List<TeamsIdentifier> idList = new ArrayList<TeamsIdentifier>();
		idList.add(objectId);
		RetrieveContentInfoTask fetchTask = new RetrieveContentInfoTask(idList);
		TaskResult fetchResult = fetchTask.execute(request, session);
		ContentInfoEntity[] entityArray = (ContentInfoEntity[]) fetchResult.getResultObject();
		if ((entityArray == null) || (entityArray.length == 0)) {
			log.trace("<<<DeleteOldContent. Content was not found.");
			return;
		}
	
		// delete the content
      	ContentDataRequest contentDataRequest = new ContentDataRequest();
    	// Passing true asks DeleteContentTask to ignore content deletion errors, so a failed
    	// delete does not raise an exception here.
    	boolean ignoreContentDeletionErrors = true;
    	DeleteContentTask deleteTask = 
    		new DeleteContentTask(entityArray, contentDataRequest, ignoreContentDeletionErrors);
    	TaskResult deleteResult = deleteTask.execute(request, session);
    	// Success or failure is only logged; neither outcome is reported back to saveKeyframe.
    	if (deleteResult.isResultSuccessful()) {
			log.info("Deleted content for content id [" + objectId + "].");
    	}
    	else {
			log.warn("Failed to delete content for content id [" + objectId + "].");
    	}
    	
    	log.trace("<<<DeleteOldContent");
    	return;
    }
    
   
}

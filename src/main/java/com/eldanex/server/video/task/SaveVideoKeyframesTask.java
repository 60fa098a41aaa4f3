/*
 * Saves each keyframe in the list against one locked video asset and can also mark one keyframe as
 * the primary keyframe. For each keyframe, executeTask reads the asset's frame rate metadata and
 * turns the SMPTE timecode into milliseconds. saveKeyframe then stores the thumbnail bytes as new
 * content, and it looks up any existing keyframe record with the same timecode. It creates a new
 * record, or it deletes the old content and repoints the existing record. Text tracks are saved
 * last. The asset must be loaded and its lock checked before the loop, because the video entity
 * used inside the loop comes from getAssets().
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.entity.VideoTextTrackEntityStorageManager;
import com.eldanex.server.video.util.VideoKeyFrameUtil;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;
import com.eldanex.video.VideoTimecodeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoKeyframesTask extends AssetTask
{
	private AssetIdentifier		_videoAssetId = null;
	private AssetEntity				_videoAssetEntity;
	/**
	 * Caller's keyframe list; each VideoKeyframe in it is changed in place by setMsecTimecode,
	 * setObjectId and possibly setAssetId.
	 */
	List<VideoKeyframe> _videoKeyframes;
	/**
	 * One-based position in the keyframe list of the keyframe to save as primary; -1 selects the
	 * first keyframe, and any other value that matches no position saves no primary record.
	 */
	private int 	_primaryKeyframeId;
	/**
	 * Passed on to SavePrimaryKeyframeTask; it stays null when the three-argument constructor is
	 * used.
	 */
	private List<MetadataField>		metadataFields;

	private static final Log	log	= LogFactory.getLog(SaveVideoKeyframesTask.class);

	public SaveVideoKeyframesTask()
	{
		// Rejects construction without arguments, so every instance gets its asset id and keyframe
		// list through one of the other constructors.
		throw new IllegalArgumentException("use alternative constructor");
	}

    /**
     * Constructs task for video keyframe save
     *
     * @param videoAssetId video asset ID
     * @param videoKeyframes keyframes to save
     * @param keyframeId id of the keyframe to be marked as primary
     */
	public SaveVideoKeyframesTask(AssetIdentifier videoAssetId, List<VideoKeyframe> videoKeyframes, int keyframeId)
	{
		super(videoAssetId);
		this._videoAssetId = videoAssetId;
		this._videoKeyframes = videoKeyframes;
		this._primaryKeyframeId = keyframeId;
	}
	
	/**
	 * Constructs task for video keyframe save
	 * 
	 * @param videoAssetId video asset ID
	 * @param videoKeyframes keyframes to save
	 * @param keyframeId id of the keyframe to be marked as primary
	 * @param metadataFields List of metadata fields to apply to the primary keyframe
	 */
		public SaveVideoKeyframesTask(AssetIdentifier videoAssetId, List<VideoKeyframe> videoKeyframes, int keyframeId, List<MetadataField> metadataFields)
		{
			super(videoAssetId);
			this._videoAssetId = videoAssetId;
			this._videoKeyframes = videoKeyframes;
			this._primaryKeyframeId = keyframeId;
			this.metadataFields = metadataFields;
		}

    /**
     * {@inheritDoc}
     */
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>SaveVideoKeyframesTask");
		TaskResult result = new TaskResult();
		// Loads the asset entities and checks they are locked for this session; the first loaded
		// asset is then used as the video for every keyframe.
		super.loadAssetsAndSetAssetIds(request, true, session);
		super.validateAssetsAreLocked(super.getAssets(), session);
		_videoAssetEntity = super.getAssets()[0];
		if (log.isDebugEnabled())
			log.debug("Size of video keyframe list is [" + _videoKeyframes.size() + "].");
		try
		{
			log.debug("Saving keyframes...");
			for(int i=0; i < _videoKeyframes.size(); i++)
			{
				VideoKeyframe videoKeyframe = _videoKeyframes.get(i);
				//get msec
				log.debug("Calculate msec from smpte");
				// The frame rate is fetched again for every keyframe, and each fetch overwrites
				// result. The value returned is therefore the result of the last task run in the
				// loop, or an empty TaskResult when the list is empty.
				RetrieveMetadataTask task = new RetrieveMetadataTask(_videoAssetEntity.asArray(), MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE.asTeamsIdArray() );
				result = task.execute(request, session);
				AssetIdMap map = (AssetIdMap)result.getResultObject();
				MetadataCollection mc =(MetadataCollection) map.getAssociatedObjectForAssetId(_videoAssetId);
				MetadataField field = (MetadataField) mc.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
				// Fails when the field has no value object or its inner value is null. Keyframes
				// saved in earlier iterations stay saved, and the remaining ones are skipped.
				if(field.getValue() == null || (field.getValue() != null && field.getValue().getValue() == null))
				{
					log.error("Frame rate has not been set on asset with ID: " + _videoAssetEntity.getEntityId() + ", cannot convert keyframe smpte timecodes to msec.");
					throw new BaseTeamsException("message.error.video.not.video.asset", "Frame rate has not been set on asset with ID: " + _videoAssetId + ", cannot convert keyframe smpte timecodes to msec.");
				}

				float frameRate = field.getValue().getFloatValue();
				log.debug("FrameRate " + frameRate);
				// The millisecond value is cut to an int, so any fraction of a millisecond from
				// the conversion is dropped.
				int msec = (int)VideoTimecodeUtil.convertSmpteToMsec(videoKeyframe.getSmpteTimecode(), frameRate);
				videoKeyframe.setMsecTimecode(msec);
				// The timecode must be set before this call, because saveKeyframe logs it and
				// stores it with the record.
				saveKeyframe(_videoAssetId, videoKeyframe, request, session);

				// if main marked, save the primary keyframe record
				if (_primaryKeyframeId == -1 && i == 0 || _primaryKeyframeId == i+1)
				{
						// Uses the thumbnail bytes of the matched keyframe and the optional
						// metadata fields; its result replaces the one from the frame-rate lookup.
						SavePrimaryKeyframeTask keyframeTask = new SavePrimaryKeyframeTask(_videoAssetId, videoKeyframe.getThumbnail(), metadataFields);
						result = keyframeTask.execute(request, session);
				}
			}
		}
		catch(BaseTeamsException e)
		{
			StringBuilder builder = new StringBuilder("Save Video Keyframes task failed for video asset [").append(_videoAssetId).append("].");
			log.error(builder.toString(), e);
			throw e;
		}
		
		log.trace("<<SaveVideoKeyframesTask");
		
		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the asset id and the list are checked; the primary position and metadata fields are
		// not checked, and an empty list passes.
		assertParameterNotNull("Video Asset ID", _videoAssetId);
		assertParameterNotNull("Video Keyframes", _videoKeyframes);		
	}

	/**
	 * Stores the content before looking up the record. storeKeyframeContent sets the new object id
	 * on videoKeyframe, so a record created from it already points at that content.
	 */
	private void saveKeyframe(AssetIdentifier assetId, VideoKeyframe videoKeyframe, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>SaveKeyframe");

		if (log.isDebugEnabled())
			log.debug("Saving keyframe smpte [" + videoKeyframe.getSmpteTimecode() + "], msec [" + videoKeyframe.getMsecTimecode() + "], for assetId [" + assetId + "].");

		//
		//	Save content
		//
		
		TeamsIdentifier	keyframeObjectId = storeKeyframeContent (assetId, videoKeyframe, request, session);
		
		//
		//	Save entity record
		//
		
		VideoKeyframeEntity keyframeEntity = getKeyframeEntity(assetId, videoKeyframe, request);
		
		if (keyframeEntity == null)
		{
			// Uses the task's own asset id field, not the assetId parameter; in this class both
			// hold the same value.
			videoKeyframe.setAssetId(_videoAssetId);
			VideoKeyframeEntityStorageManager.getInstance().createKeyFrameEntity(videoKeyframe, request.getStorageContext());
		}
		else
		{
			// Must run before the object id is overwritten on the next line, because
			// deleteOldContent reads the old id from the entity to find the content to delete.
			deleteOldContent(keyframeEntity, request, session);
			keyframeEntity.getVideoKeyframe().setObjectId(keyframeObjectId);
			VideoKeyframeEntityStorageManager.getInstance().updateKeyframeEntity(keyframeEntity, request.getStorageContext());
		}
		
		//
		//	Save text tracks
		//
		
		VideoTextTrack[] videoTextTracks = videoKeyframe.getVideoTextTracks();
		
		// Text tracks are saved only when the array is non-null and non-empty.
		if (videoTextTracks != null  &&  videoTextTracks.length > 0)
		{
			VideoKeyFrameUtil.saveVideoTextTracks(assetId, videoTextTracks, request, session);
		}
		
		log.trace("<<<SaveKeyframe");
	}

	/**
	 * Stores the thumbnail bytes as KEYFRAME content and returns the new content id. On success it
	 * also sets that id on the keyframe. If the store returns no entities, it logs an error and
	 * throws.
	 */
	private TeamsIdentifier storeKeyframeContent(AssetIdentifier assetId, VideoKeyframe videoKeyframe, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>StoreKeyframeContent");

		if (log.isDebugEnabled())
			log.debug("Storing content for keyframe - assetId [" + assetId + "], smpte [" + videoKeyframe.getSmpteTimecode() + "], msec [" + videoKeyframe.getMsecTimecode() + "].");

		String	mimeType = videoKeyframe.getDataMimeType();
	
		// A keyframe without a mime type is stored as image/jpeg.
		if (mimeType == null)
		{
			mimeType = "image/jpeg";
			log.debug("Defaulting keyframe data mime type to JPEG.");
		}
		
		TeamsIdentifier					contentManagerId = getContentManagerId();
		ContentInfo[]					contentInfoArray;
		// Passed as null to StoreNewContentTask.
		ContentDataRequest		contentDataRequest = null;
		ContentInfo						contentInfo = new ContentInfo();
		
		contentInfo.setContentBytes(videoKeyframe.getThumbnail());
		
		contentInfo.setContentKind("KEYFRAME");
		contentInfo.setName("keyframe");
		contentInfo.setMimeType(mimeType);
		contentInfo.setContentManagerId(contentManagerId);
		
		contentInfoArray = new ContentInfo[] { contentInfo };
		
		StoreNewContentTask	storeContentTask = new StoreNewContentTask(contentInfoArray, contentDataRequest);
		TaskResult	taskResult = storeContentTask.execute(request, session);
		Object		resultObject = taskResult.getResultObject();
		
		@SuppressWarnings("unchecked")
		List<ContentInfoEntity>	contentInfoEntityList = (List<ContentInfoEntity>)resultObject;
		
		// A null or empty list falls through to the exception at the end of the method after the
		// error is logged.
		if (contentInfoEntityList == null  ||  contentInfoEntityList.size() == 0)
		{
			log.error("StoreNewContentTask returned null or empty content info entity list."); 
		}
		else
		{
			// Only the first returned entity is used; its content id becomes the keyframe's object
			// id.
			ContentInfoEntity			contentInfoEntity = contentInfoEntityList.get(0);
			contentInfo = contentInfoEntity.getContentInfo();
			TeamsIdentifier	objectId = contentInfo.getId();
			videoKeyframe.setObjectId(objectId);
			
			if (log.isDebugEnabled())
				log.debug("Stored content for keyframe - objectId [" + objectId + "] - assetId [" + assetId + "], smpte [" + videoKeyframe.getSmpteTimecode() + "], msec [" + videoKeyframe.getMsecTimecode() + "].");
	
			log.trace("<<<StoreKeyframeContent");
			
			return objectId;
		}
		
		throw new BaseTeamsException("message.error.video.save.keyframe.thumbnail", "Keyframe content could not be stored for asset with ID: " + assetId + ", smpte [" + videoKeyframe.getSmpteTimecode() + "].");
	}

	/**
	 * Reads the content manager id for keyframe content from the IMPORT/SERVER settings. The
	 * KEYFRAME_CONTENT_MANAGER_ID setting is read with the value of DEFAULT_CONTENT_MANAGER_ID
	 * passed as the fallback argument, and the chosen string is wrapped in a TeamsIdentifier.
	 */
	private TeamsIdentifier getContentManagerId()
	{
		log.trace(">>>GetContentManagerId");
		final String	SYSTEM_SETTING_CATEGORY = "IMPORT";
		final String	SYSTEM_SETTING_GROUP = "SERVER";
		final String	SYSTEM_SETTING_KEY = "KEYFRAME_CONTENT_MANAGER_ID";
		final String	SYSTEM_SETTING_KEY_FOR_DEFAULT_VALUE = "DEFAULT_CONTENT_MANAGER_ID";
		String				defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting(SYSTEM_SETTING_CATEGORY, SYSTEM_SETTING_GROUP, SYSTEM_SETTING_KEY_FOR_DEFAULT_VALUE);
		String				contentManagerId = SystemSettingTaskHelper.getSystemSetting(SYSTEM_SETTING_CATEGORY, SYSTEM_SETTING_GROUP, SYSTEM_SETTING_KEY, defaultContentManagerId);

		if (log.isDebugEnabled())
			log.debug("Content Manager Id for Keyframe content [" + contentManagerId + "].");

		log.trace(">>>GetContentManagerId");
		return new TeamsIdentifier(contentManagerId);
	}

	/**
	 * Finds the stored keyframe for this asset whose timecode equals this keyframe's. The same
	 * timecode is given as both the in and out bounds, with position 1 for both. When several
	 * records match, the first is returned; the method returns null when none match.
	 */
	private VideoKeyframeEntity getKeyframeEntity(AssetIdentifier assetId, VideoKeyframe videoKeyframe, TaskRequest request) throws BaseTeamsException
	{
		log.trace(">>>GetKeyframeEntity");
		
		StorageContext							storageContext = request.getStorageContext();
		String											smpteIn = videoKeyframe.getSmpteTimecode();
		String											smpteOut = videoKeyframe.getSmpteTimecode();
		int													positionIn = 1;
		int													positionOut = 1;
		@SuppressWarnings("rawtypes")
		List												keyframeEntityList = VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframes(assetId, smpteIn, smpteOut, positionIn, positionOut, storageContext);
		VideoKeyframeEntity					keyframeEntity = null;
		
		if (keyframeEntityList != null  &&  keyframeEntityList.size() > 0)
			keyframeEntity = (VideoKeyframeEntity)keyframeEntityList.get(0);
		
		if (log.isDebugEnabled())
			if (keyframeEntity == null)
				log.debug("Did not find keyframe for smpte time code [" + smpteIn + "].");
			else
				log.debug("Did find keyframe for smpte time code [" + smpteIn + "].");

		log.trace("<<<GetKeyframeEntity");
		
		return keyframeEntity;
	}

	/**
	 * Deletes the content that an existing keyframe record points to, then deletes the record's
	 * text track entities. The content must first be fetched as ContentInfoEntity records, because
	 * DeleteContentTask takes entities, not ids.
	 */
	private void deleteOldContent(VideoKeyframeEntity keyframeEntity, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>DeleteOldContent");

		//
		//	Find and delete the old content record
		//

		TeamsIdentifier	objectId = keyframeEntity.getVideoKeyframe().getObjectId();

		if (log.isDebugEnabled())
			log.debug("Deleting content for content id [" + objectId + "] ...");

		//
		//	Find it --- Delete requires content info entities
		//

		List<TeamsIdentifier>				contentIds = new ArrayList<TeamsIdentifier>();

		contentIds.add(objectId);

		RetrieveContentInfoTask	fetchTask = new RetrieveContentInfoTask(contentIds);
		TaskResult							fetchResult = fetchTask.execute(request, session);

		ContentInfoEntity[]			contentRecords = (ContentInfoEntity[])fetchResult.getResultObject();

		// When no content record is found, the method returns without deleting anything, and that
		// also skips deleting the old text tracks.
		if (contentRecords == null  ||  contentRecords.length == 0)
		{
			log.trace("<<<DeleteOldContent. Content was not found.");
		}
		else
		{
			ContentDataRequest	contentDataRequest = new ContentDataRequest();
			// With this flag set, a failed deletion is only logged as a warning below and does not
			// stop the keyframe save.
			boolean							ignoreContentDeletionErrors = true;
			DeleteContentTask		deleteTask = new DeleteContentTask(contentRecords, contentDataRequest, ignoreContentDeletionErrors);
			TaskResult					deleteResult = deleteTask.execute(request, session);
		
			if (deleteResult.isResultSuccessful())
				log.info("Deleted content for content id [" + objectId + "].");
			else
				log.warn("Failed to delete content for content id [" + objectId + "].");

			//
			//	Delete old corresponding text tracks
			//
			
			VideoTextTrackEntityStorageManager.getInstance().deleteTextTrackEntities(keyframeEntity.getVideoTrackEntities(), request.getStorageContext());
			
			//
			//	 Done
			//

			log.trace("<<<DeleteOldContent");
		}
	}

}

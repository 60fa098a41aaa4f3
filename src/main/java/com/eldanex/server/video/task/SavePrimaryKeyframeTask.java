/*
 * Works on a single video asset, in order. It loads the asset and requires it to be locked, then
 * stores the keyframe bytes through StoreNewContentTask under a fresh id in the rendition content
 * manager. It reads the stored content's path back, saves that path as metadata with permission
 * checks briefly suppressed, and finally points the asset entity at the new content and persists
 * it. A failed store or metadata save throws before the asset entity is touched. The returned
 * result is the metadata save's result.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to save a primary keyframe image for a video asset. The given keyframe
 * bytes are stored as new thumbnail content, and the asset's thumbnail path
 * metadata and thumbnail content are updated.
 */
public class SavePrimaryKeyframeTask extends AssetTask {
	private static final Log	log	= LogFactory.getLog(SavePrimaryKeyframeTask.class);
	/**
	 * Only the first two constructors set _videoAssetId, and executeTask never reads it; the
	 * entity is taken from the loaded assets instead.
	 */
	AssetIdentifier _videoAssetId;
	AssetEntity _videoAssetEntity;
    byte[] _primaryKeyframe;
    private TeamsIdentifier _contentManagerId;
    /**
     * An optional list owned by the caller; when given, executeTask appends the new thumbnail path
     * field to it.
     */
    private List<MetadataField> metadataFields;
	public SavePrimaryKeyframeTask(AssetIdentifier videoAssetId, byte[] keyFrame) {
		super(videoAssetId);
		_videoAssetId = videoAssetId;
		_primaryKeyframe = keyFrame;
	}

	public SavePrimaryKeyframeTask(AssetIdentifier videoAssetId, byte[] keyFrame, List<MetadataField> metadataFields) {
		super(videoAssetId);
		_videoAssetId = videoAssetId;
		_primaryKeyframe = keyFrame;
		this.metadataFields = metadataFields;

	}

	/**
	 * Passes the entity to the base task as a one-element array. metadataFields stays null here,
	 * so no caller list is updated.
	 */
	public SavePrimaryKeyframeTask(AssetEntity videoAssetEntity, byte[] keyFrame) {
		super(videoAssetEntity.asArray());
		_primaryKeyframe = keyFrame;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult result = null;
		
		ContentInfo contentInfo = new ContentInfo();
		ContentDataRequest contentDataRequest = new ContentDataRequest();
		
		
		// Loads the assets named at construction so that getAssets returns them; only the first
		// one is used below.
		super.loadAssetsAndSetAssetIds(request, true, session);
		
		// validate that the assets are locked
		super.validateAssetsAreLocked(super.getAssets(), session);
		//
		// get the asset
		//
		_videoAssetEntity = super.getAssets()[0];
		
		//
		// Build the content info object
		//
		contentInfo.setContentBytes(_primaryKeyframe);
		// The keyframe must be non-null; its byte length becomes the content size.
		contentInfo.setContentSize((long) _primaryKeyframe.length);
		contentInfo.setContentKind("THUMBNAIL");
		
		///////////////////////////
		// Use the rendition content manager, falling back to the default content manager


		String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID");
		// If no rendition content manager setting exists, the default content manager id read just
		// above is used instead.
		String renditionContentMgrId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "RENDITION_CONTENT_MANAGER_ID",defaultContentManagerId);
		_contentManagerId = new TeamsIdentifier(renditionContentMgrId);
		contentInfo.setContentManagerId(_contentManagerId);
		//
		// Set uniqueId and mimetype
		//
		contentInfo.setId(TeamsIdUtil.generateUniqueId());
		contentInfo.setMimeType("image/jpeg");
		
		//
		// Create contentInfo and save it
		//
		ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>(1);
		 // generate file name for upload
		
        StringBuffer nameBuf = new StringBuffer(contentInfo.getId().asString());
        // The file name is the generated unique id followed by .jpg, so each stored keyframe is
        // named after its own content id.
        nameBuf.append(".jpg");
        contentInfo.setName(nameBuf.toString());

		
		contentInfoList.add(contentInfo);

		log.debug("Saving new content...");
		result = new StoreNewContentTask(contentInfoList
				.toArray(new ContentInfo[contentInfoList.size()]),
				contentDataRequest).execute(request, session);

		// A failed store stops the task before any metadata or asset change is made.
		if(!result.isResultSuccessful()) {
			throw TeamsExceptionUtils.buildExceptionFromBulkResult(
					"ComponentMsg65545", "Unable to save content", result.getResultDetails());
		}

		//
		// update asset with the new thumbnail content
		//
		log.debug("Updating asset with new content id and location...");

		// The content path is read from the entity as stored, so this lookup must come after
		// StoreNewContentTask has run.
		ContentInfoEntity contentInfoEntity = ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntity(contentInfo.getId(), request.getStorageContext());
		
		String keyframeThumbnailLocation = contentInfoEntity.getContentInfo().getContentPath();
		if (log.isDebugEnabled()) {
			log.debug("Thumbnail location: " + keyframeThumbnailLocation);
		}
		MetadataCollection metadataCollection = new MetadataCollection();

		MetadataField thumbnailLocation = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_THUMBNAIL_PATH);
		thumbnailLocation.setValue(new MetadataValue(keyframeThumbnailLocation));
		metadataCollection.addMetadataElement(thumbnailLocation);

		// Add the thumbnail field to the caller's metadata list
		if (metadataFields != null) {
			// This mutates the caller's list, and the same MetadataField object is shared with the
			// collection saved below.
			metadataFields.add(thumbnailLocation);
		}

		SaveMetadataTask task = new SaveMetadataTask(_videoAssetEntity.asArray(), metadataCollection);
		// Import validation is skipped and permission checks are switched off on the shared
		// request only for the metadata save, and restored afterwards.
		task.setApplyImportValidationRules(false);
		// The caller's flag is saved here and restored in the finally block, so the suppression
		// cannot outlive this save even when it throws.
		boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
		request.setPermissionsCheckingSuppressed(true);
		
		try {
			result = task.execute(request, session);
		} finally {
			request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
		}
		log.info("Save complete.");
		// The save result is checked only after the flag is restored. On failure the new content
		// stays stored, but the asset entity is not updated.
		if (!result.isResultSuccessful()) {
			log.error("Save failed.");
			throw new BaseTeamsException("message.error.video.save.keyframe.thumbnail"
					 , "Unable to save keyframe thumbnail for asset ");
		}
		
		// The entity gets both the content entity and its id before updateAssets persists it with
		// the request's storage context.
		_videoAssetEntity.setThumbnailEntity(contentInfoEntity);
		_videoAssetEntity.setThumbnailContentId(contentInfo.getId());
		
		AssetEntityStorageManager.getInstance().updateAssets(_videoAssetEntity.asArray(), request.getStorageContext(),session);
		
		log.info("Asset updated");
		
		log.trace("<<executeTask()");
		return result;
	}

}

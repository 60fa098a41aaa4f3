/*
 * Builds a metadata collection from the given VideoData and saves it to the locked video asset
 * through SaveMetadataTask. The save runs with import validation rules off and permission checking
 * suppressed on the request, and the request's previous suppression setting is restored in the
 * finally block. When a metadata field list was supplied, that list is extended in place with the
 * video fields plus the asset name and content type. Those extra fields are not part of the
 * collection saved here.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.util.VideoMetadataUtil;
import com.eldanex.video.VideoData;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoMetadataTask extends AssetTask
{
	private AssetIdentifier _videoAssetId;
	private AssetEntity _videoAssetEntity;
	private VideoData	_videoData;
	/**
	 * Set only by the three-argument constructor; the other constructors leave it null, which
	 * skips the field-list step in executeTask.
	 */
	private List<MetadataField> metadataFields;

	private static final Log log = LogFactory.getLog(SaveVideoMetadataTask.class);
	
	public SaveVideoMetadataTask(AssetIdentifier videoAssetId, VideoData videoData)
	{
		super(videoAssetId);
		this._videoAssetId = videoAssetId;
		this._videoData = videoData;
	}
	
	public SaveVideoMetadataTask(AssetIdentifier videoAssetId, VideoData videoData, List<MetadataField> metadataFields)
	{
		super(videoAssetId);
		this._videoAssetId = videoAssetId;
		this._videoData = videoData;
		this.metadataFields = metadataFields;
	}
	
	/**
	 * This constructor leaves _videoAssetId unset; executeTask fills it from the loaded entity
	 * before it is used.
	 */
	public SaveVideoMetadataTask(AssetEntity videoAssetEntity, VideoData videoData)
	{
		super(videoAssetEntity.asArray());
		this._videoData = videoData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		assertParameterNotNull("Video Data", _videoData);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>executeTask");
		
		TaskResult result = null;

		super.loadAssetsAndSetAssetIds(request, true, session);
		super.validateAssetsAreLocked(super.getAssets(), session);
		_videoAssetEntity = super.getAssets()[0];
		// Resets the asset id from the loaded entity, so every constructor ends with the same id
		// source.
		_videoAssetId = _videoAssetEntity.getAsset().getAssetId();
		
		//create video metadata collection
		MetadataCollection metadataCollection = VideoMetadataUtil.createMetadataCollection(_videoAssetId, _videoData, request, session);

		// Adds fields to the caller's list rather than a copy, so the caller sees the video
		// fields, asset name and content type appended after the task runs.
		if(metadataFields != null)
		{
			//add video metadata
			metadataFields.addAll(Arrays.asList(metadataCollection.getAllMetadataFields()));
			
			//add asset name & content type
			MetadataField nameField = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
			nameField.setValue(new MetadataValue(_videoAssetEntity.getAsset().getName()));
			metadataFields.add(nameField);
	
			MetadataField contentTypeField = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE);
			contentTypeField.setValue(new MetadataValue(_videoAssetEntity.getAsset().getContentType()));
			metadataFields.add(contentTypeField);
		}
		
		// The current flag is saved so the finally block can restore it even when the save throws.
		boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
		try
		{
			//save video metadata
			SaveMetadataTask task = new SaveMetadataTask(_videoAssetEntity.asArray(), metadataCollection);
			task.setApplyImportValidationRules(false);
			//suppressing permissions check
			request.setPermissionsCheckingSuppressed(true);
			result = task.execute(request, session);
			// A save that returns an unsuccessful result is turned into an exception. That
			// exception is caught by the block below, so it is logged twice before it reaches the
			// caller.
			if (!result.isResultSuccessful())
			{
				StringBuilder builder = new StringBuilder("SaveVideoMetadata: Unable to save video metadata for asset [").append(_videoAssetEntity.getEntityId()).append("].");
				log.error(builder.toString());
				throw new BaseTeamsException("message.error.video.save.metadata", builder.toString());
			}
			log.info("Save complete.");
		}
		catch(BaseTeamsException e)
		{
			StringBuilder builder = new StringBuilder("SaveVideoMetadata: Unable to save video metadata for asset [").append(_videoAssetEntity.getEntityId()).append("].");
			log.error(builder.toString(), e);
			throw e;
		}
		finally
		{
			request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
		}
		
		log.trace("<<<executeTask");
		
		return result;
	}
}

package com.eldanex.video;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for video assets and clips: telling a clip (content sub type CLIP) from a video, finding the video a clip is cut from and its file extension, reading a video's name, and asking for the clean-up of staged transcode files.
 */
public class VideoTranscodeHelper
{
	private static final Log log = LogFactory.getLog(VideoTranscodeHelper.class);

	/** The content sub type of video clips. */
	public static final String CLIP_CONTENT_SUBTYPE = "CLIP";

	/** The queue the clean-up of staged video files is asked on (CleanupVideoStagingMessageBean). */
	public static final String CLEANUP_VIDEO_STAGING_QUEUE = "eldanex/cleanup-video-staging";

	private static final TeamsIdentifier[] VIDEO_METADATA_FIELDS = {
		MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
		MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_PARENT_UOI_ID,
		MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID,
		com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__OBJECT_NAME,
		com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME };

	private VideoTranscodeHelper()
	{
	}

	/**
	 * @return whether the asset is a video clip: its content sub type (or, when the asset does not carry it, its content sub type field) is CLIP
	 */
	public static boolean isVideoClipAsset(Asset asset)
	{
		if (asset == null)
		{
			return false;
		}
		if (asset.getContentSubType() != null)
		{
			return CLIP_CONTENT_SUBTYPE.equalsIgnoreCase(asset.getContentSubType());
		}
		return CLIP_CONTENT_SUBTYPE.equalsIgnoreCase(getStringValue(asset.getMetadata(), MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE));
	}

	/**
	 * @return the video fields of the asset (content sub type, parent video, object and asset name), one collection per asset asked for
	 */
	public static MetadataCollection[] getVideoMetadata(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException
	{
		return AssetMetadataServices.getInstance().retrieveMetadataForAssets(new AssetIdentifier[] { assetId }, VIDEO_METADATA_FIELDS, null, session);
	}

	/**
	 * @return the id of the video a clip is cut from (its parent UOI id field, else its parent id field), or null
	 */
	public static String getClipParentAssetId(MetadataCollection metadata, SecuritySession session)
	{
		String parentId = getStringValue(metadata, MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_PARENT_UOI_ID);
		if (parentId == null)
		{
			parentId = getStringValue(metadata, MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);
		}
		return parentId;
	}

	/**
	 * @return the object name of the asset (its object name field, else its asset name field), or null
	 */
	public static String getObjectName(MetadataCollection metadata, SecuritySession session)
	{
		String name = getStringValue(metadata, com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__OBJECT_NAME);
		if (name == null)
		{
			name = getStringValue(metadata, com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
		}
		return name;
	}

	/**
	 * @return for each clip, the extension (without the dot, "" when there is none) of the master file of the video it is cut from
	 */
	public static Map<AssetIdentifier, String> getVideoFileExtensionMap(AssetIdentifier[] clipAssetIds, SecuritySession session) throws BaseTeamsException
	{
		Map<AssetIdentifier, String> extensions = new HashMap<AssetIdentifier, String>();
		AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
		loadRequest.setLoadAssetContentInfo(true);
		for (AssetIdentifier clipId : clipAssetIds)
		{
			String extension = "";
			MetadataCollection[] metadata = getVideoMetadata(clipId, session);
			String parentId = metadata != null && metadata.length > 0 ? getClipParentAssetId(metadata[0], session) : null;
			if (parentId != null)
			{
				Asset parent = AssetServices.getInstance().retrieveAsset(new AssetIdentifier(parentId), loadRequest, session);
				if (parent != null && parent.getMasterContentInfo() != null && parent.getMasterContentInfo().getName() != null)
				{
					String fileName = parent.getMasterContentInfo().getName();
					int dot = fileName.lastIndexOf('.');
					extension = dot >= 0 ? fileName.substring(dot + 1) : "";
				}
			}
			else
			{
				log.debug("No parent video found for clip " + clipId);
			}
			extensions.put(clipId, extension);
		}
		return extensions;
	}

	/**
	 * Asks (on the clean-up queue) for staged source and transcoded files to be removed, for the session's user and, when given, the transcode job.
	 */
	public static void sendCleanupSourceAndTranscodedDataMessage(List<String> files, String transcodeJobId, SecuritySession session) throws BaseTeamsException
	{
		Map<String, Object> message = new HashMap<String, Object>();
		try
		{
			message.put("STAGED_FILES_LIST", ObjectSerializationUtils.serializeObject(new ArrayList<String>(files)));
			if (session != null && session.getUserId() != null)
			{
				message.put("PARAMETER__USER_ID", ObjectSerializationUtils.serializeObject(session.getUserId()));
			}
			if (transcodeJobId != null)
			{
				message.put("PARAMETER__TRANSCODE_JOB_ID", ObjectSerializationUtils.serializeObject(transcodeJobId));
			}
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.video.cleanup", "Unable to build the clean-up message of staged video files", e);
		}
		JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, CLEANUP_VIDEO_STAGING_QUEUE, "MESSAGE_TYPE__CLEANUP_VIDEO_STAGING",
			JmsUtil.buildMessageListForOneMessageMap(message), true);
	}

	private static String getStringValue(MetadataCollection metadata, TeamsIdentifier fieldId)
	{
		if (metadata == null)
		{
			return null;
		}
		MetadataElement element = metadata.findElementById(fieldId);
		if (element instanceof MetadataField && ((MetadataField) element).getValue() != null)
		{
			String value = ((MetadataField) element).getValue().getStringValue();
			return value != null && value.trim().length() > 0 ? value : null;
		}
		return null;
	}
}

/*
 * Reads an asset's technical video metadata and copies it into a VideoData object. executeTask
 * builds a fixed list of video field ids and fetches only those fields for the one asset through a
 * metadata retrieval task, run under the same request and session. It then passes the asset's
 * collection to the static mapper. The mapper checks each field separately, so a missing field
 * leaves the matching VideoData property untouched, and when no collection comes back the caller
 * still gets an empty VideoData rather than null.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.video.MetadataFieldConstants;
import com.eldanex.video.VideoData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveVideoDataTask extends TeamsTask<VideoData>{

	private static final Log log = LogFactory.getLog(RetrieveVideoDataTask.class);

	/**
	 * Set only by the constructor; validation rejects a null value.
	 */
	private AssetIdentifier assetId;

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Asset Id" , this.assetId);
		
	}

	public RetrieveVideoDataTask(AssetIdentifier assetId){
		this.assetId = assetId;	
	}
	

	@Override
	protected TaskResult<VideoData> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>>executeTask");
		
		// These are the only field ids requested from the metadata task; a new VideoData property
		// needs its id added here as well as its own block in the mapper.
		List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_DURATION_SMPTE);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_SIZE);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_RATE);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_BIT_RATE);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DIGITAL_ESSENCE_TYPE);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAME_HEIGHT);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAME_WIDTH);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_FRAME_RATE);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_AUDIO_TRACKS);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_VIDEO_TRACKS);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CODEC);
		fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_CODEC_NAME);
		
		// The metadata task takes arrays, so the list is copied into an array sized to match it.
		TeamsIdentifier[] fieldIdArray = fieldIds.toArray(new TeamsIdentifier[fieldIds.size()]);
		
		MetadataCollection mc = null;
		
		RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(new AssetIdentifier[]{assetId} , fieldIdArray);
		
		// The request names one asset, so the result map is looked up by that same id below; a
		// null map leaves mc null.
		AssetIdMap<MetadataCollection> metadataValues = retrieveMetadataTask.execute(request, session).getResultObject();
		
		if(metadataValues != null) {
			mc = metadataValues.getAssociatedObjectForAssetId(assetId);
		}
		
		// With no collection the result is a default VideoData whose properties were never set, so
		// callers get an object rather than null.
		VideoData data = (mc != null) ? createVideoDataFromMetadataCollection(mc) : new VideoData();
		
		TaskResult<VideoData> result = new TaskResult<VideoData>();
		
		result.setResultObject(data);
		
		log.trace("<<<executeTask");
		
		return result;
	}
	
	/**
	 * Public and static so that a collection fetched elsewhere can be mapped without running the
	 * task. The collection must be non-null, because the first lookup calls it directly. Every
	 * field goes through the same steps: find the element by id, skip it unless it is a
	 * MetadataField, skip it if the MetadataValue or its raw value is null, then read it with the
	 * getter for its type and pass the result to the setter.
	 */
	public static VideoData createVideoDataFromMetadataCollection(MetadataCollection metadataCollection){
		
		log.debug("<<< createVideoDataFromMetadataCollection");
		
		VideoData videoData = new VideoData();
		// These holders are shared across the field blocks, but each is assigned just before its
		// setter call, so a value never carries over from an earlier field.
		String stringRepresentation = null;
		Integer integerRepresentation = null;
		Float floatRepresentation = null;
		MetadataElement proxyDigitalEssenceType = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DIGITAL_ESSENCE_TYPE);
		// An element found under the id that is not a MetadataField is skipped, the same as an
		// absent one.
		if (proxyDigitalEssenceType != null && proxyDigitalEssenceType instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyDigitalEssenceType).getValue();
			// Checking the raw value as well as the wrapper means a field that is present but has
			// no value leaves the property unset instead of being read through a typed getter.
			if (metadataValue != null && metadataValue.getValue() != null) {
				stringRepresentation = metadataValue.getStringValue();
				videoData.setDigitalEssenceType(stringRepresentation);
			}
		}
		MetadataElement proxyFrameHeight = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAME_HEIGHT);
		if (proxyFrameHeight != null && proxyFrameHeight instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyFrameHeight).getValue();
			if (metadataValue != null && metadataValue.getValue() != null) {
				// The int from getIntValue is boxed to Integer for the setter; frame width, bit
				// rate, both track counts and the audio sample size and rate below take the same
				// integer path.
				integerRepresentation = (Integer) metadataValue.getIntValue();
				videoData.setFrameHeight(integerRepresentation);
			}
		}
		MetadataElement proxyFrameRate = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_FRAME_RATE);
		if (proxyFrameRate != null && proxyFrameRate instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyFrameRate).getValue();
			if (metadataValue != null && metadataValue.getValue() != null) {
				// Frame rate is the only field read as a float.
				floatRepresentation = (Float) metadataValue.getFloatValue();
				videoData.setFrameRate(floatRepresentation);
			}
		}
		MetadataElement proxyFrameWidth = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAME_WIDTH);
		if (proxyFrameWidth != null && proxyFrameWidth instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyFrameWidth).getValue();
			if (metadataValue != null && metadataValue.getValue() != null) {
				integerRepresentation = (Integer) metadataValue.getIntValue();
				videoData.setFrameWidth(integerRepresentation);
			}
		}
		MetadataElement proxyBitRate = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_BIT_RATE);
		if(proxyBitRate != null && proxyBitRate instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyBitRate).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				integerRepresentation = (Integer)metadataValue.getIntValue();
				videoData.setBitRate(integerRepresentation);
			}
		}
		MetadataElement proxyAspectRatio = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);
		if(proxyAspectRatio != null && proxyAspectRatio instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyAspectRatio).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				// Aspect ratio is kept in its string form, like the essence type and both codec
				// names, and is not parsed into numbers.
				stringRepresentation = metadataValue.getStringValue();
				videoData.setAspectRatio(stringRepresentation);
			}
		}
		MetadataElement proxyVideoCodec = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_CODEC);
		if(proxyVideoCodec != null && proxyVideoCodec instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyVideoCodec).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				stringRepresentation = metadataValue.getStringValue();
				videoData.setVideoCodec(stringRepresentation);
			}
		}
		MetadataElement proxyNumVideoTracks = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_VIDEO_TRACKS);
		if(proxyNumVideoTracks != null && proxyNumVideoTracks instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyNumVideoTracks).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				integerRepresentation = (Integer)metadataValue.getIntValue();
				videoData.setNumVideoTracks(integerRepresentation);
			}
		}
		// The audio codec property is filled from the audio codec name field.
		MetadataElement proxyAudioCodecName = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_CODEC_NAME);
		if(proxyAudioCodecName != null && proxyAudioCodecName instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyAudioCodecName).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				stringRepresentation = metadataValue.getStringValue();
				videoData.setAudioCodec(stringRepresentation);
			}
		}
		MetadataElement proxyAudioSampleSize = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_SIZE);
		if(proxyAudioSampleSize != null && proxyAudioSampleSize instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyAudioSampleSize).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				integerRepresentation = (Integer)metadataValue.getIntValue();
				videoData.setAudioSampleSize(integerRepresentation);
			}
		}
		MetadataElement proxyAudioSampleRate = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_AUDIO_SAMPLE_RATE);
		if(proxyAudioSampleRate != null && proxyAudioSampleRate instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyAudioSampleRate).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				integerRepresentation = (Integer)metadataValue.getIntValue();
				videoData.setAudioSampleRate(integerRepresentation);
			}
		}
		MetadataElement proxyNumAudioTracks = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_NUMBER_AUDIO_TRACKS);
		if(proxyNumAudioTracks != null && proxyNumAudioTracks instanceof MetadataField) {
			MetadataValue metadataValue = ((MetadataField) proxyNumAudioTracks).getValue();
			if(metadataValue != null && metadataValue.getValue() != null) {
				integerRepresentation = (Integer)metadataValue.getIntValue();
				videoData.setNumAudioTracks(integerRepresentation);
			}
		}

        log.debug(">>> createVideoDataFromMetadataCollection");
        // Properties whose fields were absent or empty keep whatever the VideoData constructor
        // gave them.
        return videoData;
	}
}

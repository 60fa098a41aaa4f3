package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.transcode.helper.VideoContent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Store a VideoContent object including the decoded video metadata and the
 * encoded proxy videos.
 */
public class UpdateVideoDataTask extends TeamsTask<Void> {
	// -------------------------------------------------------------------
	// Class data
	// -------------------------------------------------------------------
	private final static Log log = LogFactory
			.getLog(UpdateVideoDataTask.class);

	// -------------------------------------------------------------------
	// Instance data
	// -------------------------------------------------------------------

	private VideoContent videoContent;

	// -------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------
	public UpdateVideoDataTask(VideoContent videoContent) {
		this.videoContent = videoContent;
	}

	// -------------------------------------------------------------------
	// Methods for overriding or implementing from TeamsTask
	// -------------------------------------------------------------------
	/**
	 * validate the request
	 * 
	 * @param taskRequest
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		super.assertParameterNotNull("videoContent", videoContent);
	}

	/**
	 * Overrides TeamsTask's executeTask.
	 * 
	 * @param taskRequest
	 * @param securitySession
	 * @return Empty task result
	 * @throws BaseTeamsException
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>executeTask");

		AssetIdentifier videoAssetId = new AssetIdentifier(
				videoContent.getAssetId());
		VideoData videoData = videoContent.getAssetMetadata();
		List<VideoData> videoProxyData = videoContent.getVideoProxyData();
		List<VideoKeyframe> videoKeyFrames = videoContent.getKeyFrames();
		// Shared list the nested tasks are handed; after they run it holds the fields reported in
		// the final event.
		List<MetadataField> metadataFields = new ArrayList<MetadataField>();

		// Events are suppressed for the nested save tasks, so that a single metadata-saved event,
		// sent at the end with every collected field, stands in for them.
		taskRequest.setEventSendingSuppressed(true);

		// Without decoded metadata, both the metadata save and the timecode save are skipped.
		if (videoData != null) {
			SaveVideoMetadataTask saveVideoMetadataTask = new SaveVideoMetadataTask(
					videoAssetId, videoData, metadataFields);
			saveVideoMetadataTask.executeTask(taskRequest, securitySession);

			/*
			 * now save the video timecode info
			 */
			if (videoData.getStartSmpte() != null
					&& videoData.getEndSmpte() != null) {
				// Timecode is saved only when both the start and end SMPTE values are present;
				// duration and frame rate are passed on even if null.
				SaveVideoTimecodeTask saveVideoTimecodeTask = new SaveVideoTimecodeTask(
						videoAssetId, videoData.getStartSmpte(),
						videoData.getEndSmpte(), videoData.getDurationSmpte(),
						videoData.getFrameRate(), metadataFields);

				saveVideoTimecodeTask.executeTask(taskRequest, securitySession);
			}
		}

		// A null keyframe list skips this step; an empty list still runs the keyframe task.
		if (videoKeyFrames != null) {
			SaveVideoKeyframesTask saveVideoKeyframesTask = new SaveVideoKeyframesTask(
					videoAssetId, videoKeyFrames,
					videoContent.getPrimaryKeyFrameIndex(), metadataFields);

			saveVideoKeyframesTask
					.executeTask(taskRequest, securitySession);
		}
		
		/*
		 * Register encoded proxies
		 */
		
		if( videoProxyData.size() > 0 ) {

			// Only the first proxy is registered; any further entries in the list are ignored. The
			// list itself must not be null, since size() is called on it unguarded.
			RegisterEncodedProxyTask registerEncodedProxyTask = new RegisterEncodedProxyTask(videoAssetId, videoProxyData.get(0), false, metadataFields);
			
			registerEncodedProxyTask.executeTask(taskRequest, securitySession);
		}
		
		/*
		 * now send asset metadata saved event
		 */
		sendAssetMetadataSavedEvents(videoAssetId, metadataFields.toArray(new MetadataField[0]),  securitySession);

		log.trace("<<<executeTask");
		return new TaskResult<Void>();
	}


	/**
	 * Send out an asset metadata saved event
	 * 
	 * @param assetId
	 *            Id of the asset that got saved
	 * @throws BaseTeamsException
	 *             If an event cannot be registered
	 */
	private void sendAssetMetadataSavedEvents(AssetIdentifier assetId,
			MetadataField[] metadataFields, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>sendAssetMetadataSavedEvents()");

		// Determine if we are in debug mode.
		boolean debug = log.isDebugEnabled();

		// Create the save event for this asset.
		Event event = new Event();
		if (debug)
			log.debug("Creating save event for asset " + assetId);
		// The event is built as a workflow event for metadata changes; the Event created above is
		// replaced here and never used.
		event = new Event(EventConstants.EventContextType.WORKFLOW,
				8,
				WorkflowEvents.SAVE_METADATA_CHANGES_WF);
		event.setObjectType("ASSET");
		event.setObjectId(assetId.asString());
		// Create the list in which we will store the metadata fields that
		// changed.
		List<NameValue> dataList = null;
		String assetName = null;

		// Initialize our data list with the metadata fields.
		dataList = new ArrayList<NameValue>(metadataFields.length);

		// Loop through each metadata field.
		for (MetadataField metadataField : metadataFields) {

			// Determine if we are dealing with the name.
			if (MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME
					.equalsId(metadataField.getId())) {

				// The asset name becomes the event's object name rather than a data entry; unlike
				// the other branches this does not guard against a null value.
				assetName = metadataField.getValue().getStringValue();
			}

			// Determine if we are dealing with the content type.
			else if (MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE
					.equalsId(metadataField.getId())) {

				// Content type is sent as a single named entry, not as the three-entry id, value
				// and type group that other fields use.
				dataList.add(new NameValue("CONTENT_TYPE",
						metadataField.getValue() != null ? metadataField
								.getValue().getStringValue() : null));
			}

			// We are not dealing with the name or the content type so process
			// it as a normal metadata field.
			else {

				// Get the metadata field value.
				MetadataValue fieldValue = metadataField.getValue();

				// Add the metadata field id data.
				dataList.add(new NameValue("MetadataField Id", metadataField
						.getId().asString()));

				// Add the metadata field value data. If this field's value is
				// null then create a null field value.
				if (fieldValue == null || fieldValue.getValue() == null) {

					// A field with no value, or a value holding null, is still reported, with a
					// null value entry.
					dataList.add(new NameValue("MetadataField Value", null));
				}

				else {

					dataList.add(new NameValue("MetadataField Value",
							fieldValue.getStringValue()));
				}

				// Add the metadata field data type data.
				dataList.add(new NameValue("MetadataField Data Type",
						metadataField.getDataType()));
			}
		}

		// Set the asset name on the event.
		event.setObjectName(assetName);

		// Set the event data list on the event.
		event.setData(dataList);

		log.debug("Event sent");

		// The logged message is written before the send, so it appears even if sending throws.
		EventPublisher.sendTeamsEvent(event, true, securitySession);

		log.trace("<<sendAssetMetadataSavedEvents()");
	}

}

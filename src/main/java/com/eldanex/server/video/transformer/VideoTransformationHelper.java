/*
 * Turns a JSON media-analysis response into a VideoData object. retrieveVideoMetadata picks the
 * first operation result that carries an "output" entry. That entry holds JSON text describing a
 * media element with a list of tracks. setVideoMetadata parses this text, sorts the tracks into
 * general, video, audio and other, and copies selected properties onto the VideoData. Frame rate,
 * start and duration timecodes are derived in that order, because each later step reads the values
 * set by earlier ones. When the "other" track has no first-frame timecode, a start timecode is
 * searched for under tag names and paths read from system settings.
 */
package com.eldanex.server.video.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.system.services.SystemServices;
import com.eldanex.video.TimecodeUtil;
import com.eldanex.video.VideoData;
import com.eldanex.video.transcode.helper.TranscodeUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class VideoTransformationHelper {

	private static final Log log = LogFactory.getLog(VideoTransformationHelper.class);

	/**
	 * Expects a top-level JSON object with an "operationResults" array; the caller gets a
	 * VideoData even when no result carries output.
	 */
	public static VideoData retrieveVideoMetadata(String videoDataString) throws BaseTeamsException {
		log.trace(">>retrieveVideoMetadata()");
		JSONObject responseJSON = (JSONObject) JSONValue.parse(videoDataString);
		JSONArray operationResultArray = (JSONArray) responseJSON.get("operationResults");
		JSONObject videoMetadataProperties = null;

		// Only the first result with a non-null "output" is used; later ones are ignored.
		for (Object obj : operationResultArray) {
			if (((JSONObject) obj).get("output") != null) {
				videoMetadataProperties = (JSONObject) obj;
				break;
			}
		}
		VideoData data = new VideoData(Float.valueOf("29.97")
				.floatValue());

		// If no result has "output", videoMetadataProperties stays null and no metadata is
		// set.
		if (videoMetadataProperties != null) {
			// Metadata is only filled in when a result with output was found; otherwise the
			// freshly constructed VideoData is returned as is.
			setVideoMetadata(videoMetadataProperties, data);
		}
		log.trace("<<retrieveVideoMetadata()");
		return data;
	}

	/**
	 * Fills data in place and returns nothing; fields whose source property is absent are mostly
	 * left untouched.
	 */
	private static void setVideoMetadata(JSONObject videoProperties, VideoData data) throws BaseTeamsException {
		JsonNode generalNode = null;
		JsonNode videoNode = null;
		JsonNode audioNode = null;
		JsonNode otherNode = null;
		String stringValue = null;

		// The chosen result is converted to a map of strings so that "output" can be read as raw
		// JSON text and parsed separately below.
		HashMap<String, String> mediaInfoCollection = JacksonSerializationUtil.deserializeObjectByType(
				videoProperties, new TypeReference<HashMap<String, String>>(){});
		
		
		ObjectMapper mapper = JacksonSerializationUtil.getMapperObject();
		JsonNode outputNode = null;
		try {
			outputNode = mapper.readTree(mediaInfoCollection.get("output"));
			// JSON Pointer lookups; "@ref" and "track" are literal keys under "media". A missing
			// path yields a missing node, so the loop finds no tracks and the path read below
			// gives null.
			JsonNode absolutePathNode = outputNode.at("/media/@ref");
			JsonNode trackNode = outputNode.at("/media/track");
			Iterator<JsonNode> elements = trackNode.elements();

			// Tracks are classified by their "@type" text, ignoring case; with several tracks of
			// one type, the last one wins. Any track with another type, or none, becomes
			// otherNode.
			while (elements.hasNext()) {
				JsonNode next = elements.next();
				JsonNode typeNode = next.get("@type");
				if (typeNode != null && typeNode.textValue().equalsIgnoreCase("General")) {
					generalNode = next;
				} else if (typeNode != null && typeNode.textValue().equalsIgnoreCase("Video")) {
					videoNode = next;
				} else if (typeNode != null && typeNode.textValue().equalsIgnoreCase("Audio")) {
					audioNode = next;
				} else {
					otherNode = next;
				}
			}

			/*
			 * "FileExtension": "mkv",
			 */
			stringValue = getStringValue(generalNode, "FileExtension");
			if (StringUtils.isNotBlank(stringValue)) {
				// The file extension itself, e.g. "mkv", is stored as the MIME type.
				data.setMimeType(stringValue);
			}

			/* FileSize */
			Long longValue = getLongValue(generalNode, "FileSize");

			if (longValue != null) {
				log.trace("Extracted file size from metadata output as:" + longValue);
				data.setFileSize(longValue);
			}

			/* Check audio or video */
			Integer videoTrackCount = getIntegerValue(generalNode, "VideoCount");
			// getIntegerValue returns 0 for a missing count, so a missing VideoCount or AudioCount
			// counts as no such track.
			boolean hasVideo = videoTrackCount != null && videoTrackCount > 0;

			Integer audioTrackCount = getIntegerValue(generalNode, "AudioCount");
			boolean hasAudio = audioTrackCount != null && audioTrackCount > 0;

			// Video takes precedence: a file with both video and audio tracks is typed VIDEO, and
			// a file with neither gets null.
			String digitalEssenceType = hasVideo ? "VIDEO" : hasAudio ? "AUDIO" : null;
			data.setDigitalEssenceType(digitalEssenceType);

			/*
			 * "@ref": "F:\\assest\\input\\AssetDocumentationIndex.mkv"
			 */
			stringValue = absolutePathNode.textValue();
			if (StringUtils.isNotBlank(stringValue)) {
				// The reference path is split into name and parent folder, e.g.
				// "F:\assest\input\clip.mkv" gives "clip.mkv" and "F:\assest\input" where
				// backslash is the separator.
				File sFile = new File(stringValue);
				data.setDigitalEssenceName(sFile.getName());
				data.setDigitalEssenceLocation(sFile.getParent());
			}

			// The start timecode is taken first from the other track's first-frame value, then
			// from configured custom tags, and finally from the audio delay further down.
			stringValue = getStringValue(otherNode, "TimeCode_FirstFrame");
			if (StringUtils.isNotBlank(stringValue)) {
				log.trace("Extracted start smpte from metadata output as:" + stringValue);
				data.setStartSmpte(stringValue);
			}// - extract custom metadata for start smpte
			else if (otherNode != null) {
				stringValue = extractStartTimeSmptefromCustomTags(otherNode);
				if (StringUtils.isNotBlank(stringValue)) {
					data.setStartSmpte(stringValue);
				}
			}

			// Video fields, frame rate included, are only read when the general track reports at
			// least one video track.
			if (hasVideo) {
				log.trace("Extracted number of video tracks from metadata output as:" + videoTrackCount);
				data.setNumVideoTracks(videoTrackCount);
				/* "Format": "AVC", */
				stringValue = getStringValue(videoNode, "Format");

				if (StringUtils.isNotBlank(stringValue)) {
					log.trace("Extracted video codec from metadata output as:" + stringValue);
					data.setVideoCodec(stringValue);
				}

				/* "Height": "1 080 pixels", */
				Integer intValue = getIntegerValue(videoNode, "Height");
				// getIntegerValue returns a primitive that is boxed here, so a missing Height
				// arrives as 0 and is set as 0; the same holds for Width and bit rate.
				if (intValue != null) {
					log.trace("Extracted frame height from metadata output as:" + intValue);
					data.setFrameHeight(intValue);
				}

				/* "Width": "1 920 pixels", */
				intValue = getIntegerValue(videoNode, "Width");
				if (intValue != null) {
					log.trace("Extracted frame width from metadata output as:" + intValue);
					data.setFrameWidth(intValue);
				}

				/* "DisplayAspectRatio": "1.778", */
				stringValue = getStringValue(videoNode, "DisplayAspectRatio");
				if (StringUtils.isNotBlank(stringValue)) {
					log.trace("Extracted aspect ratio from metadata output as:" + stringValue);
					data.setAspectRatio(stringValue);
				}

				/* "FrameRate": "50.000", */
				Float floatValue = getFloatValue(videoNode, "FrameRate");
				// The nominal frame rate is used only when "FrameRate" is absent; if both are
				// absent, the frame rate set at construction is kept.
				if (floatValue == null) {
					floatValue = getFloatValue(videoNode, "FrameRate_Nominal");
				}
				if (floatValue != null) {
					log.trace("Extracted frame rate from metadata output as:" + floatValue);
					data.setFrameRate(floatValue);
				}

				/* "OverallBitRate": "10 000 000", */
				intValue = getIntegerValue(generalNode, "OverallBitRate");
				// The bit rate is read from the general track, not the video track.
				if (intValue != null) {
					log.trace("Extracted bit rate from metadata output as:" + intValue);
					data.setBitRate(intValue);
				}
			}

			/*
			 * ------------Audio Metadata---------------------
			 */
			if (hasAudio) {
				// Audio fields are read only when the general track reports at least one audio
				// track.
				log.trace("Extracted number of audio tracks from metadata output as:" + audioTrackCount);
				data.setNumAudioTracks(audioTrackCount);

				/* "Format": "PCM", */
				stringValue = getStringValue(audioNode, "Format");

				if (StringUtils.isNotBlank(stringValue)) {
					log.trace("Extracted video audio from metadata output as:" + stringValue);
					data.setAudioCodec(stringValue);
				}

				/* "SamplingRate": "48 000", */
				Integer intValue = getIntegerValue(audioNode, "SamplingRate");
				if (intValue != null) {
					log.trace("Extracted audio sample rate from metadata output as:" + intValue);
					data.setAudioSampleRate(intValue);
				}

				/* "SamplingCount": "16", */
				intValue = getIntegerValue(audioNode, "SamplingCount");
				if (intValue != null) {
					log.trace("Extracted audio sample size from metadata output as:" + intValue);
					data.setAudioSampleSize(intValue);
				}

				/*
				 * ---------------Audio smpte---------------
				 */

				/* "Delay": "1698", */
				stringValue = getStringValue(audioNode, "Delay");
				// The audio delay sets the start timecode only when none was found earlier. It is
				// converted with the frame rate that the video block may already have set.
				if (StringUtils.isNotBlank(stringValue) && data.getStartSmpte() == null) {
					log.trace("Extracted audio delay from metadata output as:" + stringValue);
					TimecodeUtil startDuration = new TimecodeUtil(stringValue, data.getFrameRate());
					data.setStartSmpte(startDuration.getTimeCode());
				}

			}

			/* "Duration": "1698", */
			String duration = getStringValue(generalNode, "Duration");
			// The duration is converted to a timecode at the current frame rate, so the video
			// block must run before this step.
			if (StringUtils.isNotBlank(duration)) {

				if (duration != null) {
					log.trace("Extracted duration from metadata output as:" + duration);
					TimecodeUtil tvDuration = new TimecodeUtil(duration, data.getFrameRate());
					log.trace("Calculated duration smpte from metadata output as:" + tvDuration.getTimeCode());
					data.setDurationSmpte(tvDuration.getTimeCode());
				}

				// Extract the end time smpte
				if (data.getStartSmpte() != null && data.getDurationSmpte() != null) {
					// The end timecode is start plus duration, with both converted back to time
					// values at the same frame rate.
					String startTimeSmpte = data.getStartSmpte();
					String endTimeSmpte = null;
					String durationSmpte = data.getDurationSmpte();
					double frameRateD = new Float(data.getFrameRate()).doubleValue();
					TimecodeUtil tvDuration = new TimecodeUtil(durationSmpte, frameRateD);
					TimecodeUtil tvStart = new TimecodeUtil(startTimeSmpte, frameRateD);
					// The end timecode keeps the start timecode's drop-frame format.
					TimecodeUtil tvEnd = new TimecodeUtil((tvStart.getTime() + tvDuration.getTime()), frameRateD,
							TranscodeUtil.isDropTimeFormat(startTimeSmpte));
					endTimeSmpte = tvEnd.getTimeCode();
					data.setEndSmpte(endTimeSmpte);
				}

			}
		} catch (IOException e) {

		}
	}

	/**
	 * Searches the given node for a start timecode using two comma-separated system settings:
	 * plain tag names first, then paths. The first non-blank value wins. Any exception is logged
	 * and the last value read is returned, which may be null or blank.
	 */
	private static String extractStartTimeSmptefromCustomTags(JsonNode node) throws BaseTeamsException {

		log.trace(">>extractStartTimeSmptefromCustomTags()");
		String[] startTimeTags = null;	
		String value = null;
		// Retrieve the custom tags configured to get the start smpte time
		String startTimeTag = SystemServices.getInstance()
				.retrieveSystemSettingsByPrefDataId(
						new PrefDataId("VIDEO", "TRANSCODE",
								"CUSTOM_SMPTE_START_TIME_TAGS"),
						null).getValue();
		try {
			if (StringUtils.isNotBlank(startTimeTag)) {
				// Entries are not trimmed, so a space after a comma becomes part of the tag name
				// that is looked up.
				startTimeTags = startTimeTag.split(",");

				for (String tag : startTimeTags) {
					// The tags are looked up on the given node itself.
					value = getStringValue(node, tag);
					if (StringUtils.isNotBlank(value)) {
						log.debug("Extracted start smpte by configured tags from metadata output as :" + value);
						break;
					}
				}
			}

			// The path setting is consulted only when no configured tag gave a non-blank value.
			if (StringUtils.isBlank(value)) {
				String[] addStartTimeXpaths = null;
				// Retrieve the configured xpaths to get the start smpte time
				String addStartTimeXpath = SystemServices.getInstance()
						.retrieveSystemSettingsByPrefDataId(
								new PrefDataId("VIDEO", "TRANSCODE",
										"CUSTOM_SMPTE_START_TIME_XPATHS"),
								null).getValue();

				if (StringUtils.isNotBlank(addStartTimeXpath)) {
					addStartTimeXpaths = addStartTimeXpath.split(",");
					for (String xpathsetting : addStartTimeXpaths) {
						// Entries starting with "/" are treated as JSON Pointers relative to the
						// node, e.g. "/extra/TimeCode"; other entries are read as direct property
						// names.
						value = xpathsetting.startsWith("/") ? node.at(xpathsetting).textValue()
								: getStringValue(node, xpathsetting);
							if (StringUtils.isNotBlank(value)) {
								log.debug("Extracted start smpte by configured xpaths from metadata output as:"
										+ value);
								break;
							}
					}
				}

			}
		} catch (Exception e) {
			// Errors from reading settings or resolving a path are only logged, so the caller
			// continues without a start timecode.
			log.error("Unable to retreive start smpte value from metadata output, as the the invalid xpath is passed. "
					+ e.getMessage());
		}
		log.trace("<<extractStartTimeSmptefromCustomTags()");
		return value;
	}

	/**
	 * Returns "" rather than null for a missing node or property; a present but non-text property
	 * returns null from textValue.
	 */
	private static String getStringValue(JsonNode typeNode, String property) {
		if (typeNode != null && typeNode.get(property) != null) {
			return typeNode.get(property).textValue();
		}
		return "";
	}

	/**
	 * A missing node or property gives null; a present value is coerced with asLong.
	 */
	private static Long getLongValue(JsonNode typeNode, String property) {
		if (typeNode != null && typeNode.get(property) != null) {
			return typeNode.get(property).asLong();
		}
		return null;
	}

	/**
	 * Unlike its siblings, this returns 0 instead of null when the node or property is missing.
	 */
	private static int getIntegerValue(JsonNode typeNode, String property) {
		if (typeNode != null && typeNode.get(property) != null) {
			return typeNode.get(property).asInt();
		}
		return 0;
	}

	/**
	 * Parses the property's text as a float and returns null only when the node or property is
	 * missing.
	 */
	private static Float getFloatValue(JsonNode typeNode, String property) {
		if (typeNode != null && typeNode.get(property) != null) {
			return Float.valueOf(typeNode.get(property).textValue());
		}
		return null;
	}
}

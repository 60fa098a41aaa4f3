package com.weldero.mediaanalysis;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.weldero.server.mediaanalysis.task.AddorUpdateMediaAnalysisDetailsTask;
import com.weldero.tag.TagType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Puts a media analysis response into an asset's metadata. The mapping (see
 * MediaAnalysisMetadataBuilder) has the response's nesting: a group name maps to a group (an object,
 * or an array of objects giving one table row each) and an attribute name maps to the metadata field
 * id that takes its value. Speaker thumbnails of a video response are stored as content on the
 * executor's threads; their results come back through getResultList().
 */
public class MediaAnalysisMetadataHelper {

	private static final Log log = LogFactory.getLog(MediaAnalysisMetadataHelper.class);

	/** Table field that takes the content id of each speaker's thumbnail. */
	public static final TeamsIdentifier SPEAKER_FACE_ID_FIELD = new TeamsIdentifier("ELDANEX.FIELD.MEDIAANALYSIS.SPEAKER.FACE.ID");

	/** Response array of the speakers (faces) found in a video; each may carry a thumbnail. */
	public static final String FACES = "faces";
	/** Attribute of a face holding its thumbnail image, Base64 encoded. */
	public static final String THUMBNAIL = "thumbnail";
	/** Attribute of a face holding its name. */
	public static final String NAME = "name";
	/** Attribute of the response holding the service's job id. */
	public static final String JOB_ID = "job_id";

	private static final int SPEAKER_THREADS = 2;

	/** Threads that store the speaker thumbnails; the caller shuts it down when done. */
	public final ExecutorService executor = Executors.newFixedThreadPool(SPEAKER_THREADS);

	private final MetadataCollection metadataCollection;
	private final JSONObject responseJson;
	private final JSONObject mappingJson;
	private final SecuritySession session;
	private final Map<String, TeamsIdentifier> fieldsToAttributesMap;
	private final String videoSpeakerContentManagerId;
	private final List<Future<MAProcessThreadOutput>> resultList = new ArrayList<Future<MAProcessThreadOutput>>();

	/**
	 * A helper with no response (nothing to map).
	 */
	public MediaAnalysisMetadataHelper() {
		this(null, null, null, null, null, null);
	}

	/**
	 * @param metadataCollection the asset's metadata of the mapped fields, to be filled
	 * @param responseJson the media analysis service's response
	 * @param mappingJson the response-to-field mapping of the asset's kind (image or video)
	 * @param session the session the thumbnails are stored under
	 * @param fieldsToAttributesMap the mapped field ids, by id string
	 * @param videoSpeakerContentManagerId content manager that takes the speaker thumbnails
	 */
	public MediaAnalysisMetadataHelper(MetadataCollection metadataCollection, JSONObject responseJson, JSONObject mappingJson,
			SecuritySession session, Map<String, TeamsIdentifier> fieldsToAttributesMap, String videoSpeakerContentManagerId) {
		this.metadataCollection = metadataCollection;
		this.responseJson = responseJson;
		this.mappingJson = mappingJson;
		this.session = session;
		this.fieldsToAttributesMap = fieldsToAttributesMap;
		this.videoSpeakerContentManagerId = videoSpeakerContentManagerId;
	}

	/**
	 * Sets the mapped fields of the metadata collection from the response. A table field gets one
	 * row per value found (a row with no value for it stays empty, so the columns of a group stay
	 * aligned); a scalar field gets the first value found. Fields the response has no place for are
	 * left as they are.
	 */
	public void setMediaAnalysisMetadata() {
		log.trace(">>setMediaAnalysisMetadata()");
		if (metadataCollection == null || responseJson == null || mappingJson == null) {
			log.debug("No response or mapping to set media analysis metadata from");
			return;
		}
		Map<TeamsIdentifier, List<Object>> fieldValues = new LinkedHashMap<TeamsIdentifier, List<Object>>();
		collectValues(mappingJson, responseJson, fieldValues);

		for (Map.Entry<TeamsIdentifier, List<Object>> entry : fieldValues.entrySet()) {
			MetadataElement element = metadataCollection.findElementById(entry.getKey());
			if (element instanceof MetadataTableField) {
				MetadataTableField tableField = (MetadataTableField) element;
				tableField.clearValues();
				for (Object value : entry.getValue()) {
					tableField.addValue(new MetadataValue(value));
				}
			} else if (element instanceof MetadataField) {
				Object first = null;
				for (Object value : entry.getValue()) {
					if (value != null) {
						first = value;
						break;
					}
				}
				((MetadataField) element).setValue(new MetadataValue(first));
			} else if (log.isDebugEnabled()) {
				log.debug("Mapped field " + entry.getKey() + " is not in the asset's metadata; value skipped");
			}
		}
		log.trace("<<setMediaAnalysisMetadata()");
	}

	private void collectValues(JSONObject mapping, JSONObject response, Map<TeamsIdentifier, List<Object>> fieldValues) {
		for (Object key : mapping.keySet()) {
			Object mapped = mapping.get(key);
			Object answer = response.get(key);
			if (mapped instanceof JSONObject) {
				if (answer instanceof JSONObject) {
					collectValues((JSONObject) mapped, (JSONObject) answer, fieldValues);
				} else if (answer instanceof JSONArray) {
					for (Object row : (JSONArray) answer) {
						if (row instanceof JSONObject) {
							collectValues((JSONObject) mapped, (JSONObject) row, fieldValues);
						}
					}
				}
			} else if (mapped != null && StringUtils.isNotEmpty(mapped.toString())) {
				TeamsIdentifier fieldId = toFieldId(mapped.toString());
				List<Object> values = fieldValues.get(fieldId);
				if (values == null) {
					values = new ArrayList<Object>();
					fieldValues.put(fieldId, values);
				}
				if (answer instanceof JSONArray) {
					for (Object value : (JSONArray) answer) {
						values.add(toFieldValue(value));
					}
				} else {
					values.add(toFieldValue(answer));
				}
			}
		}
	}

	private TeamsIdentifier toFieldId(String fieldId) {
		TeamsIdentifier id = fieldsToAttributesMap == null ? null : fieldsToAttributesMap.get(fieldId);
		return id != null ? id : new TeamsIdentifier(fieldId);
	}

	private static Object toFieldValue(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		// nested objects and arrays go into a text field as their JSON text
		return value instanceof JSONObject ? ((JSONObject) value).toJSONString()
				: value instanceof JSONArray ? ((JSONArray) value).toJSONString() : value.toString();
	}

	/**
	 * Saves the response as the details of the analysis job (keyed by the service's job id, else by
	 * the queue entry's id).
	 */
	public void updateMADetailsTable(TeamsNumberIdentifier queueId) throws BaseTeamsException {
		log.trace(">>updateMADetailsTable()");
		if (responseJson == null) {
			log.debug("No media analysis response to save for queue entry " + queueId);
			return;
		}
		MediaAnalysisDetails details = new MediaAnalysisDetails();
		Object jobId = responseJson.get(JOB_ID);
		details.setJobId(jobId != null ? jobId.toString() : (queueId != null ? queueId.asString() : null));
		details.setQueueId(queueId);
		details.setResponse(responseJson.toJSONString());
		TaskRequest taskRequest = new TaskRequest();
		try {
			new AddorUpdateMediaAnalysisDetailsTask(details).execute(taskRequest, session);
		} finally {
			taskRequest.getStorageContext().close();
		}
		log.trace("<<updateMADetailsTable()");
	}

	/**
	 * Stores the thumbnail of each speaker (face) of the response in the speaker content manager, one
	 * thread each; each result says whether it was stored and holds the new content id. One result
	 * per face, in the response's order, so that the rows line up with the other face columns.
	 * Nothing is done when the asset's metadata has no speaker face id field.
	 */
	public void monitorVideoSpeakerContent() {
		log.trace(">>monitorVideoSpeakerContent()");
		if (responseJson == null || metadataCollection == null || metadataCollection.findElementById(SPEAKER_FACE_ID_FIELD) == null) {
			return;
		}
		Object faces = responseJson.get(FACES);
		if (!(faces instanceof JSONArray)) {
			return;
		}
		for (Object face : (JSONArray) faces) {
			final JSONObject faceJson = face instanceof JSONObject ? (JSONObject) face : new JSONObject();
			resultList.add(executor.submit(new Callable<MAProcessThreadOutput>() {
				public MAProcessThreadOutput call() {
					return storeSpeakerThumbnail(faceJson);
				}
			}));
		}
		log.trace("<<monitorVideoSpeakerContent()");
	}

	private MAProcessThreadOutput storeSpeakerThumbnail(JSONObject faceJson) {
		MAProcessThreadOutput output = new MAProcessThreadOutput();
		output.setStatus(Boolean.FALSE);
		Object thumbnail = faceJson.get(THUMBNAIL);
		if (thumbnail == null || StringUtils.isBlank(thumbnail.toString())) {
			return output;
		}
		if (StringUtils.isBlank(videoSpeakerContentManagerId)) {
			log.warn("No content manager set for the video speaker thumbnails (IMPORT/SERVER/VIDEO_SPEAKER_CONTENT_MANAGER_ID)");
			return output;
		}
		TaskRequest taskRequest = new TaskRequest();
		try {
			ContentInfo contentInfo = new ContentInfo();
			contentInfo.setContentBytes(Base64.getMimeDecoder().decode(thumbnail.toString()));
			contentInfo.setContentKind("OTHER");
			Object name = faceJson.get(NAME);
			contentInfo.setName(name != null ? name.toString() : "speaker");
			contentInfo.setMimeType("image/jpeg");
			contentInfo.setContentManagerId(new TeamsIdentifier(videoSpeakerContentManagerId));
			@SuppressWarnings("unchecked")
			List<ContentInfoEntity> stored = new StoreNewContentTask(new ContentInfo[] { contentInfo }, null)
					.execute(taskRequest, session).getResultObject();
			if (stored != null && !stored.isEmpty()) {
				output.setStatus(Boolean.TRUE);
				output.setStandardOutContents(stored.get(0).getContentInfo().getId().asString());
			}
		} catch (Throwable t) {
			log.error("Failed to store a video speaker thumbnail", t);
		} finally {
			try {
				taskRequest.getStorageContext().close();
			} catch (BaseTeamsException e) {
				log.warn("An error occurred while closing connections", e);
			}
		}
		return output;
	}

	/**
	 * @return the results of the speaker thumbnail threads, one per face
	 */
	public List<Future<MAProcessThreadOutput>> getResultList() {
		return resultList;
	}

	/**
	 * @return the rows of the asset's tag table that analysis did not add (tag type other than AI),
	 *         column by column; empty lists when the collection has no tag field
	 */
	public static TagTableMetadataValues filterAITagTableValues(MetadataCollection metadataCollection) {
		TagTableMetadataValues kept = new TagTableMetadataValues();
		kept.setTagValues(new ArrayList<MetadataValue>());
		kept.setTagTypeValues(new ArrayList<MetadataValue>());
		kept.setTagAssociatedByValues(new ArrayList<MetadataValue>());
		kept.setTagConfidenceValues(new ArrayList<MetadataValue>());
		kept.setTagAssociatedDateValues(new ArrayList<MetadataValue>());
		MetadataTableField tagField = tableField(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG);
		if (tagField == null) {
			return kept;
		}
		MetadataTableField typeField = tableField(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_TYPE);
		MetadataTableField byField = tableField(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_BY);
		MetadataTableField confidenceField = tableField(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE);
		MetadataTableField dateField = tableField(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_DATE);
		for (int row = 0; row < tagField.getRowCount(); row++) {
			MetadataValue type = valueAt(typeField, row);
			if (TagType.AI.name().equals(type.getStringValue())) {
				continue;
			}
			kept.getTagValues().add(valueAt(tagField, row));
			kept.getTagTypeValues().add(type);
			kept.getTagAssociatedByValues().add(valueAt(byField, row));
			kept.getTagConfidenceValues().add(valueAt(confidenceField, row));
			kept.getTagAssociatedDateValues().add(valueAt(dateField, row));
		}
		return kept;
	}

	/**
	 * Writes the tag rows back into the tag table's columns of the collection. A column shorter than
	 * the tag column is filled up with empty rows (the associated date with the current date), so
	 * that every row has all its columns.
	 */
	public static void updateTagTableValues(TagTableMetadataValues tagValues, MetadataCollection metadataCollection) {
		if (tagValues == null || tagValues.getTagValues() == null || metadataCollection == null) {
			return;
		}
		int rows = tagValues.getTagValues().size();
		setColumn(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG, tagValues.getTagValues(), rows, null);
		setColumn(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_TYPE, tagValues.getTagTypeValues(), rows, null);
		setColumn(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_BY, tagValues.getTagAssociatedByValues(), rows, null);
		setColumn(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE, tagValues.getTagConfidenceValues(), rows, null);
		setColumn(metadataCollection, MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_DATE, tagValues.getTagAssociatedDateValues(), rows, new Date());
	}

	private static void setColumn(MetadataCollection metadataCollection, TeamsIdentifier fieldId, List<MetadataValue> values, int rows, Object fill) {
		MetadataTableField field = tableField(metadataCollection, fieldId);
		if (field == null) {
			return;
		}
		List<MetadataValue> column = new ArrayList<MetadataValue>(rows);
		for (int row = 0; row < rows; row++) {
			MetadataValue value = values != null && row < values.size() ? values.get(row) : null;
			column.add(value != null ? value : new MetadataValue(fill));
		}
		field.setValues(column.toArray(new MetadataValue[0]));
	}

	private static MetadataTableField tableField(MetadataCollection metadataCollection, TeamsIdentifier fieldId) {
		MetadataElement element = metadataCollection == null ? null : metadataCollection.findElementById(fieldId);
		return element instanceof MetadataTableField ? (MetadataTableField) element : null;
	}

	private static MetadataValue valueAt(MetadataTableField field, int row) {
		MetadataValue value = field == null ? null : field.getValueAt(row);
		return value != null ? value : new MetadataValue();
	}
}

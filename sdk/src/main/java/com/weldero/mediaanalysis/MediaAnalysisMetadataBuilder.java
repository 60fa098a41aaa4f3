package com.weldero.mediaanalysis;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds the media analysis metadata mappings of images and videos, read from the files that
 * UpdateMediaAnalysisMetadataFilesTask writes in $TEAMS_HOME/data/mediaanalysis: nested groups whose
 * leaves map a response attribute to a metadata field id.
 */
public class MediaAnalysisMetadataBuilder {

	private static final Log log = LogFactory.getLog(MediaAnalysisMetadataBuilder.class);

	private static final String DATA_FOLDER_NAME = "data";
	private static final String MEDIA_ANALYSIS_FOLDER_NAME = "mediaanalysis";
	private static final String IMAGE_JSON_FILE_NAME = "MediaAnalysis_Configuration.json";
	private static final String VIDEO_JSON_FILE_NAME = "MA_Video_Configuration.json";

	private static final MediaAnalysisMetadataBuilder instance = new MediaAnalysisMetadataBuilder();

	private JSONObject imageFieldsMappingJsonObj;
	private JSONObject videoFieldsMappingJsonObj;
	private Map<String, TeamsIdentifier> imageFieldsToAttributesMap;
	private Map<String, TeamsIdentifier> videoFieldsToAttributesMap;

	private MediaAnalysisMetadataBuilder() {
	}

	public static MediaAnalysisMetadataBuilder getInstance() {
		return instance;
	}

	/**
	 * (Re)reads both mapping files, so that changes saved through the mapping editor apply to the next
	 * response. A missing file leaves that media type without mappings (null).
	 */
	public synchronized void initialize() throws BaseTeamsException {
		String folder = ConfigurationUtil.expandConfigVariables(AdminImportUtils.getTeamsHomeFolder() + File.separator + DATA_FOLDER_NAME
				+ File.separator + MEDIA_ANALYSIS_FOLDER_NAME);
		imageFieldsMappingJsonObj = readMapping(new File(folder, IMAGE_JSON_FILE_NAME));
		imageFieldsToAttributesMap = toFieldsMap(imageFieldsMappingJsonObj);
		videoFieldsMappingJsonObj = readMapping(new File(folder, VIDEO_JSON_FILE_NAME));
		videoFieldsToAttributesMap = toFieldsMap(videoFieldsMappingJsonObj);
	}

	private static JSONObject readMapping(File file) throws BaseTeamsException {
		if (!file.isFile()) {
			log.warn("Media analysis mapping file not found: " + file.getAbsolutePath());
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return (JSONObject) new JSONParser().parse(reader);
		} catch (IOException | ParseException | ClassCastException e) {
			throw new BaseTeamsException("message.error.cannot.update.json", "Error reading the media analysis mapping file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * @return the metadata field ids of the mapping's leaves, each by its id string (null for no mapping)
	 */
	static Map<String, TeamsIdentifier> toFieldsMap(JSONObject mapping) {
		if (mapping == null) {
			return null;
		}
		Map<String, TeamsIdentifier> fields = new HashMap<String, TeamsIdentifier>();
		collectFields(mapping, fields);
		return fields;
	}

	private static void collectFields(JSONObject mapping, Map<String, TeamsIdentifier> fields) {
		for (Object value : mapping.values()) {
			if (value instanceof JSONObject) {
				collectFields((JSONObject) value, fields);
			} else if (value != null && !value.toString().isEmpty()) {
				fields.put(value.toString(), new TeamsIdentifier(value.toString()));
			}
		}
	}

	public JSONObject getImageFieldsMappingJsonObj() {
		return imageFieldsMappingJsonObj;
	}

	public JSONObject getVideoFieldsMappingJsonObj() {
		return videoFieldsMappingJsonObj;
	}

	public Map<String, TeamsIdentifier> getImageFieldsToAttributesMap() {
		return imageFieldsToAttributesMap;
	}

	public Map<String, TeamsIdentifier> getVideoFieldsToAttributesMap() {
		return videoFieldsToAttributesMap;
	}
}

package com.weldero.server.asset.crop.util;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.eldanex.common.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ImageCropUtil {

	private static final String DEFAULT_COLLECTION = "AMD_PRCLID.DEFAULT";
	private static final String DEFAULT_PROFILE = "AMD_PRID.DEFAULT";
	private static final Log log = LogFactory.getLog(ImageCropUtil.class);

	/**
	 * Method return the Smart crop part coordinates based on top, left, width
	 * and height from SmartCrop JSON String
	 * 
	 * @param assetJsonObj
	 * 
	 * @return String
	 * 
	 * @exception ParseException
	 * 
	 */
	/** Runs SmartCrop on the image and returns its area of interest as top@left@width@height (null when it prints nothing). */
	public static String executeSmartCrop(String imagePath) throws Exception {
		// The SmartCrop command line (setting SERVER/SMART_CROP/CLI_COMMAND) is run with the image
		// path as its last argument and prints the SmartCrop JSON.
		String command = Preferences.getPreference("SERVER", "SMART_CROP", "CLI_COMMAND");
		if (command == null || command.trim().length() == 0) {
			throw new IllegalStateException("The setting SERVER/SMART_CROP/CLI_COMMAND (the SmartCrop command line) has no value");
		}
		List<String> args = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
		args.add(new File(imagePath).getAbsolutePath());
		Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String output;
		try (InputStream in = process.getInputStream()) {
			output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IllegalStateException("SmartCrop exited with code " + exitCode + " for " + imagePath);
		}
		if (output.length() == 0) {
			return null;
		}
		return getRatioBasedCoordinates((JSONObject) new JSONParser().parse(output));
	}

	public static String getRatioBasedCoordinates(JSONObject assetJsonObj) throws ParseException {

		log.debug(">>>getRatioBasedCoordinates");
		// Expects summary.area_of_interest to hold the four keys as JSON numbers; a missing key
		// throws NullPointerException, not ParseException.
		JSONObject summary = (JSONObject) assetJsonObj.get("summary");
		JSONObject areaOfInterest = (JSONObject) summary.get("area_of_interest");
		double top = ((Number) areaOfInterest.get("top")).doubleValue();
		double left = ((Number) areaOfInterest.get("left")).doubleValue();
		double width = ((Number) areaOfInterest.get("width")).doubleValue();
		double height = ((Number) areaOfInterest.get("height")).doubleValue();
		String coords = top + "@" + left + "@" + width + "@" + height;
		log.debug("<<<getRatioBasedCoordinates");
		return coords;
	}

	/**
	 * Cross reference the SmartCrop Metadata Field with the list of given model
	 * Id
	 * 
	 * @param modelId
	 *            - Model id of asset
	 * @param request
	 *            - teams task request
	 * 
	 * @return true - If the field is present
	 * @return false - If the field is not present
	 * @exception BaseTeamsException
	 * 
	 */
	public static boolean isIntelligentCropFieldGroupPresent(String modelId, TaskRequest request) throws BaseTeamsException {
		log.debug(">>isIntelligentCropFieldGroupPresent");
		log.debug("Asset MetadataModelId : " + modelId);
		// Lists every model mapped to the intelligent crop field group; the asset's model id is
		// compared against the string form of each model's id.
		List<MetadataModelEntity> modelEntityList = MetadataEntityStorageManager.getInstance().retrieveModelFieldGroupMapEntities("ELDANEX.CATEGORY.INTELLIGENTCROP DATA", request.getStorageContext());
		long count = modelEntityList.stream().filter(modelEntity -> (modelId.equals(modelEntity.getModel().getId().toString()))).count();
		// Returns before the exit trace when a match is found, so that log line only appears for
		// the false case.
		if (count > 0) {
			return true;
		}
		log.debug("<<isIntelligentCropFieldGroupPresent");
		return false;
	}

	/**
	 * Set the metdata field value to the Smart Crop coordinates
	 * 
	 * @param metadataCollection
	 *            metadataCollection
	 * @param smartCropResult
	 *            SmartCrop JSON Result
	 * @exception ParseException
	 * 
	 */
	@SuppressWarnings("static-access")
	public static void setCropMetadata(MetadataCollection metadataCollection, String smartCropResult) throws ParseException {
		log.debug(">>>setCropMetadata");
		// A new collection made here is not returned, so with a null argument the values set below
		// are lost to the caller.
		if (null == metadataCollection) {
			metadataCollection = new MetadataCollection();
		}
		// The whole intelligent crop group is removed first, so the three fields below are found
		// only if they sit outside that group; otherwise fresh fields are added.
		metadataCollection.removeMetadataElement(metadataCollection.findElementById(new TeamsIdentifier("ELDANEX.CATEGORY.INTELLIGENTCROP DATA")));

		MetadataTableField smartCropMetaField = (MetadataTableField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP);
		MetadataTableField collectionMetaField = (MetadataTableField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__COLLECTION_NAME);
		MetadataTableField profileMetaField = (MetadataTableField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__PROFILE_NAME);

		if (null == smartCropMetaField) {
			smartCropMetaField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP);
			metadataCollection.addMetadataElement(smartCropMetaField);
		}
		if (null == collectionMetaField) {
			collectionMetaField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__COLLECTION_NAME);
			metadataCollection.addMetadataElement(collectionMetaField);
		}
		if (null == profileMetaField) {
			profileMetaField = new MetadataTableField(MetadataFieldConstants.METADATA_FIELD_ID__PROFILE_NAME);
			metadataCollection.addMetadataElement(profileMetaField);
		}
		// Collection and profile are always reset to the defaults, replacing any earlier values.
		collectionMetaField.setValue(DEFAULT_COLLECTION);
		profileMetaField.setValue(DEFAULT_PROFILE);
		// Stores the raw result string unchanged; no JSON parsing happens here despite the
		// declared ParseException.
		smartCropMetaField.setValue(smartCropResult);

		log.debug("<<<setCropMetadata");
	}
}

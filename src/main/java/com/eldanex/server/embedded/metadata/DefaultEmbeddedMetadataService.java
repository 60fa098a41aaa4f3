/*
 * Builds group-qualified tag assignments from EmbeddedMetadata entries and submits one
 * write-metadata transformation job per file to the remote transformer. It also turns a
 * transformation response's JSON back into EmbeddedMetadataElement objects. writeMetadata first
 * calls createConfigFile, which builds the ExifTool user-defined config once and then records a
 * flag in the cache. It then flattens plain tags into keys, folds space-separated tag names into
 * brace-delimited structured values, renames files whose names are not ASCII, and submits a task
 * per file. The job fields set through the setters are copied into every job's data, so they must
 * be set before writeMetadata runs. retrieveEmbeddedMetadata does not touch the write path or the
 * instance state.
 */
package com.eldanex.server.embedded.metadata;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.FileUtils;
import com.eldanex.content.ContentData;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.EmbeddedMetadataTransformationParams;
import com.eldanex.embedded.metadata.EmbeddedMetadata;
import com.eldanex.embedded.metadata.EmbeddedMetadataConstants;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.embedded.metadata.result.GroupProperties;
import com.eldanex.server.embedded.metadata.result.ListPropertyValue;
import com.eldanex.server.embedded.metadata.result.MetadataProperties;
import com.eldanex.server.embedded.metadata.result.PropertyValue;
import com.eldanex.server.embedded.metadata.result.RecordListPropertyValue;
import com.eldanex.server.embedded.metadata.result.ScalarPropertyValue;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.server.transformer.task.SubmitAssetForTransformationTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerConstants;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DefaultEmbeddedMetadataService implements EmbeddedMetadataService {
	
	private static final Log log = LogFactory.getLog(DefaultEmbeddedMetadataService.class);
	/**
	 * One ASCII encoder per service instance, reused by isRenameRequired for every file name
	 * checked.
	 */
	CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
	
	/**
	 * These job fields stay null until their setters are called, except jobInstanceId, which
	 * starts at 0. writeMetadata copies them into each TransformationJobData it builds.
	 */
	private Long otmmJobId;
	private Long jobInstanceId = 0L;
	private String parentJobName;
	private Long subJobId;
	private String assetId;
	

	
	public Long getOtmmJobId() {
		return otmmJobId;
	}
	
	public void setOtmmJobId(Long otmmJobId) {
		this.otmmJobId = otmmJobId;
	}
	
	public Long getJobInstanceId() {
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
	}

	public String getParentJobName() {
		return parentJobName;
	}

	public void setParentJobName(String parentJobName) {
		this.parentJobName = parentJobName;
	}

	public Long getSubJobId() {
		return subJobId;
	}

	
	public void setSubJobId(Long subJobId) {
		this.subJobId = subJobId;
	}
	
	public String getAssetId() {
		return assetId;
	}

	
	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}
	
	
	/**
	 * (non-Javadoc)
	 * @see com.eldanex.server.embedded.metadata.EmbeddedMetadataService#extractMetadata(java.io.File)
	 * @param importFile file.
	 */
	@Override
	public List<EmbeddedMetadataElement> extractMetadata(File importFile) throws BaseTeamsException {
		// Always throws; metadata extraction is not performed by this service, and
		// retrieveEmbeddedMetadata only parses a response that has already been produced.
		throw new UnsupportedOperationException("Use Remote transformer to get metadata instead of Embedded Metadata Service");
	}

	
	/**
	 * (non-Javadoc)
	 * @see com.eldanex.server.embedded.metadata.EmbeddedMetadataService#writeMetadata(java.util.List,java.util.List,com.eldanex.server.common.plugin.ServerPluginResources)
	 * @param embeddedMetadataList embedded metadata
	 * @param files list of file.
	 * @param resource plugin resource.
	 */
	@Override
	public void writeMetadata(List<EmbeddedMetadata> embeddedMetadataList,List<File> files, ServerPluginResources resource) throws BaseTeamsException {
		
		log.trace(">>writeMetadata");
		
		/**
		 * NAMESPACE_TAG is the XMP namespace used for tags whose TagType is Custom.
		 * More information about exiftool configuration can be obtained from http://www.exiftool.org/config.html
		 * This can be overridden in the system setting for METADATA-CONFIG key.
		 */
		String namespaceTag = SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "NAMESPACE_TAG", "otmm");
		// Called for its side effect of writing the config file on the first call; the returned
		// file is not otherwise used here.
		File configFile = createConfigFile(resource);
		if (configFile != null && configFile.exists()) {
		} 

		// Maps each target tag key, such as "XMP-otmm:Rating" or "IPTC:Keywords", to its formatted
		// value. The same map is sent with the job for every file.
		Map<String, String> embeddedTags = new HashMap<String, String>();
		if (embeddedMetadataList != null) {

			// Groups the entries whose tag name contains a space under the part before the first
			// space. For example, "Contact City" and "Contact Zip" both go under "Contact".
			Map<String, List<EmbeddedMetadata>> structuredTagsMap = new HashMap<String, List<EmbeddedMetadata>>();
			
			for (EmbeddedMetadata embeddedMetadata : embeddedMetadataList) {
				String tagName = embeddedMetadata.getTagName();
				// Entries with a null value are skipped entirely and produce no key.
				if (embeddedMetadata.getTagValue() != null) {
					//structured tag
					if (tagName.indexOf(" ") !=-1) {
						String structuredTagName = tagName.substring(0, tagName.indexOf(" "));
						List<EmbeddedMetadata> structuredTags = structuredTagsMap.get(structuredTagName);
						if (structuredTags == null) {
							structuredTags = new ArrayList<EmbeddedMetadata>();
							structuredTagsMap.put(structuredTagName, structuredTags);
						}
						structuredTags.add(embeddedMetadata);
						continue;
					}

					if (embeddedMetadata.getTagValue() != null) {
						Object value = embeddedMetadata.getTagValue();
						List<Object> tagValues = null;
						if(value!=null){
							// A Collection value is cast to List, so a collection value is
							// expected to be a List. A single value is wrapped into a one-element
							// list so that both cases share the loop below.
							if(value instanceof Collection){
								tagValues = (List)embeddedMetadata.getTagValue();
							}else{
								tagValues = new ArrayList<Object>();
								tagValues.add(value);
							}
						}
						
						for(Object tagValue : tagValues){
							// XMP tags of type CUSTOM are redirected into the configurable
							// namespace, giving "XMP-" + namespaceTag + ":" + tagName. Every other
							// entry is keyed as group name, a colon, and the tag name.
							if (embeddedMetadata.getGroupName().equalsIgnoreCase("XMP") && embeddedMetadata.getTagType().equalsIgnoreCase("CUSTOM")){
								embeddedTags.put("XMP-" + namespaceTag + ":" + tagName,
										getValue(tagValue,embeddedMetadata.getValueType()));
							}else{
								embeddedTags.put(embeddedMetadata.getGroupName() + ":" + tagName,
										getValue(tagValue, embeddedMetadata.getValueType()));
							}
						}
					}
				}
			}
			
			if (structuredTagsMap.size() > 0) {
			    for (String structuredTagName : structuredTagsMap.keySet()) {
				List<EmbeddedMetadata> sturcturedDataList = structuredTagsMap.get(structuredTagName);
				// Group name and tag type are read from the first entry of the group only. All
				// fields of one structured tag are therefore assumed to share them.
				EmbeddedMetadata embeddedMetadata = sturcturedDataList.get(0);
					
				// length starts at 1 and is raised inside the loop to the size of the longest
				// value list seen, so the loop runs once per list index. For example, fields with
				// 3 and 1 values give i = 0, 1 and 2; the passes for i = 1 and 2 include only the
				// first field.
				int length = 1;

				for (int i = 0; i < length; i++) {

					StringBuffer commandStringBuffer = new StringBuffer(1024);		

					String tag = null;
					
					if (embeddedMetadata.getGroupName().equalsIgnoreCase("XMP") && embeddedMetadata.getTagType().equalsIgnoreCase("CUSTOM")){
						tag =  "XMP-" + namespaceTag +":" + structuredTagName;
						commandStringBuffer.append("XMP-" + namespaceTag +":" + structuredTagName + "=");
					}else{
						tag =  embeddedMetadata.getGroupName()+":" + structuredTagName;
					}
					
					// Each pass builds an ExifTool structure literal of the form
					// {Field=value,Field=value}.
					commandStringBuffer.append("{");

					for (EmbeddedMetadata structuredData : sturcturedDataList) {
						Object value = structuredData.getTagValue();
						List<Object> tagValues = null;
					
						if(value!=null){
							if(value instanceof Collection){
								tagValues = (List)structuredData.getTagValue();
							}else{
								tagValues = new ArrayList<Object>();
								tagValues.add(value);
							}
						}
						
						if (tagValues != null && tagValues.size() > 0) {
							if (length < tagValues.size()) {
							    length = tagValues.size();
							}

							if (i < tagValues.size()) {
							    Object tagValue = tagValues.get(i);
							    if (tagValue != null) {
								// The field name is the part after the first space. For example,
								// "Contact City" becomes "City".
								commandStringBuffer.append(structuredData.getTagName().substring(structuredData.getTagName().indexOf(" ") + 1) + "=");
								// Formatting and escaping use the value type of the field being
								// written.
								String objValue = getValue(tagValue, structuredData.getValueType());
								
								//Escape special characters in character and string values
								if ("CHAR".equalsIgnoreCase(structuredData.getValueType()) || "STRING".equalsIgnoreCase(structuredData.getValueType())) {
									
									// replaceAll treats each key of ESCAPE_CHARACTERS as a regular
									// expression and each mapped value as a replacement string,
									// applied one key after another.
									for(String escapeCharacter : EmbeddedMetadataConstants.ESCAPE_CHARACTERS.keySet()){
										objValue = objValue.replaceAll(escapeCharacter, EmbeddedMetadataConstants.ESCAPE_CHARACTERS.get(escapeCharacter));
									}
								}
								commandStringBuffer.append(objValue);
								commandStringBuffer.append(",");
							    }
							}
						}
					}
					// Drops the comma appended after the last field before the structure is
					// closed.
					commandStringBuffer.deleteCharAt(commandStringBuffer.length() - 1);
					commandStringBuffer.append("}");
					log.debug("Structured Tag Value: [" + commandStringBuffer.toString() + "]");
					embeddedTags.put(tag, commandStringBuffer.toString());
				}
			    }
			}
		}
		
		if (files != null) {
			
			// List of original and renamed files are maintained for post submission, rename files.
			Map<String, String> originalToRenamedNames = new HashMap<String, String>();

			//Renames filenames before submission if they are not ascii compatible.
			List<File> renamedFiles = renameFilesForSubmission(files, originalToRenamedNames);
			
			// Every file is sent to the same transformer identifier.
			TeamsIdentifier embeddedMedataTransformer = new TeamsIdentifier("ELDANEX.TRANSFORMER.WRITE METADATA DEFAULT");

			// Each iteration creates a destination folder and submits one job. A failure on one
			// file throws and stops the loop, so later files are not submitted.
			for (File file : renamedFiles) {
				ContentData cData = new ContentData();
				cData.setFile(file);
				
				TransformationJobData data = new TransformationJobData(embeddedMedataTransformer, cData, file.getParentFile(), null, 0L);
				data.setOtmmJobId(otmmJobId);
				data.setJobInstanceId(jobInstanceId);
				data.setJobType("ExportJob");
				data.setParentJobName(parentJobName);
				data.setSubJobId(subJobId);
				data.setContinueTransformationChain(true);
				data.setTransformerType(TransformerConstants.TRANSFORMER_TYPE.METADATA);

				//Construct original to renamed filename for this asset.
				Map<String, String> originalToRenamedFile = null;
				// Finds the original path whose renamed value is this file's path.
				// findFirst().get() cannot fail here because containsValue has just confirmed that
				// a match exists. Files that were not renamed get a null map.
				if (!originalToRenamedNames.isEmpty() && originalToRenamedNames.containsValue(file.getAbsolutePath())) {
					originalToRenamedFile = new HashMap<String, String>();
					Stream<Map.Entry<String, String>> matchedOriginalNames = originalToRenamedNames.entrySet()
							.stream().filter(key -> file.getAbsolutePath().equals(key.getValue()));

					String oriFile = matchedOriginalNames.findFirst().get().getKey();
					originalToRenamedFile.put(oriFile, file.getAbsolutePath());
				}
				data.setOriginalToRenamedFiles(originalToRenamedFile);

				TransformationJobRequest request = new TransformationJobRequest();

				EmbeddedMetadataTransformationParams params = new EmbeddedMetadataTransformationParams();
				params.setProperties(embeddedTags);
				params.setTag(TransformationTag.WRITE_METADATA.value);
				params.setType(TransformationType.EDIT_PROPERTIES.value);

				TransformationParamsList paramList = new TransformationParamsList();
				paramList.add(params);
				request.setOperationParams(paramList);
				FileData sourceFile = new FileData();
				String relativeInputPath = RemoteTransformer.getFileRelativePathForDMTS(file.getAbsolutePath());
				sourceFile.setDownloadUrl(relativeInputPath);
				sourceFile.setFilename(file.getName());
				request.setSourceFile(sourceFile);
				// The output folder is named after the current time in milliseconds, beside the
				// source file. mkdir returns false if that folder already exists or cannot be
				// created, and the method then throws.
				File destFolder = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));
				if (!destFolder.mkdir()) {
					throw new BaseTeamsException("create-folder-failed", "Unable to create destination directory for transformation:" + destFolder.getAbsolutePath());
				}
				request.setUploadUrl(RemoteTransformer.getFileRelativePathForDMTS(destFolder.getAbsolutePath()));

				SubmitAssetForTransformationTask task = new SubmitAssetForTransformationTask(request, data, "OTHER", assetId);			
				TaskRequest taskRequest = new TaskRequest(resource.getStorageContext());
				// The call blocks until the task returns its response. The log line only records
				// the job id; it does not wait for the transformation itself.
				TransformationJobResponse transformationJobResponse = task.execute(taskRequest, resource.getSecuritySession()).getResultObject();
				log.debug("Submitted write metadata request for file:" + relativeInputPath + " with id:" + transformationJobResponse.getJobId());
			}
		}
		log.trace("<<writeMetadata");

	}


	/**
	 * (non-Javadoc)
	 * Tests the encoding scheme of the file, if it contains non ascii characters, it will be renamed
	 * @param files.
	 * @param originalToRenamedNames contains the original file name as key and renamed filename as value.
	 * @return List of files which need to be submitted for tranformation.
	 */
	private List<File> renameFilesForSubmission(List<File> files, Map<String, String> originalToRenamedNames) throws BaseTeamsException {
		// Returns files in the same order as the input, substituting the renamed File wherever a
		// rename happened.
		List<File> renamedFiles = new ArrayList<File>();
		//If the file name is not ascii compatible, then the asset's file is renamed to
		//"asset-<hash of base name>-<current time millis>.<extension>"
		for (File file : files) {
			String srcFile = file.getName();

			if (isRenameRequired(srcFile)) {
				// A path already present in the map is not moved again and is kept as given.
				String renamedFilePath = originalToRenamedNames.get(file.getAbsolutePath());
				if (renamedFilePath == null) {
					String newName = generateAsciiFileName(srcFile);
					File renamedFile = new File(file.getParentFile(), newName);
					try {
						// The move happens on disk before submission. Any failure is wrapped as
						// FILE_MOVE_FAILED with the cause attached.
						FileUtils.moveFile(file, renamedFile, false);
					} catch (Exception e) {
						throw new BaseTeamsException(
								ErrorCode.COMMON.FILE_MOVE_FAILED,
								"Unable to rename content files before/after transformations", e);
					}
					// Records the original absolute path mapped to the new absolute path.
					// writeMetadata later searches this map by value.
					originalToRenamedNames.put(file.getAbsolutePath(), renamedFile.getAbsolutePath());
					renamedFiles.add(renamedFile);
				} else {
					renamedFiles.add(file);
				}
			} else {
				renamedFiles.add(file);
			}
		}
		return renamedFiles;
	}
	
	/**
	 * (non-Javadoc)
	 * Tests the encoding scheme of the filename
	 * @param fileName of the asset.
	 * @return true or false.		
	 */
	private boolean isRenameRequired(String fileName) {
		boolean renameRequired = false;
		// canEncode is false as soon as any character lies outside ASCII. For example, a name
		// containing an accented letter needs a rename, while "photo_01.jpg" does not.
		if (!encoder.canEncode(fileName)) {
			renameRequired = true;
		}
		return renameRequired;
	}
	
	/**
	 * (non-Javadoc)
	 * @param originalFileName file name.
	 * @return ascii filename.
	 */
	private String generateAsciiFileName(String originalFileName) {
		// The new name has the form asset-<base name hashCode>-<current millis>.<extension>. The
		// hash can be negative, giving a name such as "asset--123-…". A name without an extension
		// ends in a bare dot.
		String originalName = FilenameUtils.getBaseName(originalFileName);
		String ext = FilenameUtils.getExtension(originalFileName);
		StringBuilder builder = new StringBuilder("asset-")
				.append(originalName.hashCode()).append("-")
				.append(System.currentTimeMillis()).append(".").append(ext);
		return builder.toString();
	}


	/**
	 * (non-Javadoc)
	 * JSON parser to map the JSON response received after transformation
	 * @param transformationResponse
	 * @return List of EmbeddedMetadataElement.
	 * @throws BaseTeamsException 
	 */
	public List<EmbeddedMetadataElement> retrieveEmbeddedMetadata(String transformationResponse) throws BaseTeamsException {
		
		log.trace(">>retrieveEmbeddedMetadata()");
		
		List<EmbeddedMetadataElement> embeddedMetadataList = new ArrayList<EmbeddedMetadataElement>();
		
		// Expects a top-level object with an "operationResults" array. Only the first result and
		// its "properties" array are read; any further results are ignored.
		JSONObject responseJSON = (JSONObject)JSONValue.parse(transformationResponse);
		JSONArray operationResultArray = (JSONArray)responseJSON.get("operationResults");
		JSONObject operationResult = (JSONObject)operationResultArray.get(0);
		
		// The properties array is serialised back to a string so that Jackson can bind it to typed
		// GroupProperties objects.
		String embeddedMetadataJSON = ((JSONArray)operationResult.get("properties")).toString();
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.setPropertyNamingStrategy(PropertyNamingStrategy.LOWER_CAMEL_CASE);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Unknown JSON fields are ignored instead of failing the binding.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<GroupProperties> groupProperties = null; 
		
		try {

			CollectionType typeReference = TypeFactory.defaultInstance().constructCollectionType(List.class, GroupProperties.class);
			groupProperties = mapper.readValue(embeddedMetadataJSON, typeReference);

		} catch (Exception e) {

			log.error("An error occurred while processing the Embedded Metadata transformation response " + e);
			// Any binding failure is logged and rethrown as
			// TRANSFORMATION_CALL_BACK_PROCESSING_FAILED, with the original exception as cause.
			throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_CALL_BACK_PROCESSING_FAILED,
					e.getMessage(), e);
		}

		for (GroupProperties groupProperty : groupProperties) {
			// Keeps only the text before the first colon of the group name. For example,
			// "XMP:XMP-dc" yields "XMP".
			String groupName = groupProperty.getName().split(":")[0];
			MetadataProperties metadataProperties = groupProperty.getMetadataProperties();
			Map<String, PropertyValue> properties = metadataProperties.getProperties();
			properties.forEach((name, value) -> {
				String tagName = name;

				// Each of the three value kinds contributes its raw value. A PropertyValue of any
				// other kind adds no element.
				if (value instanceof ListPropertyValue) {
					ListPropertyValue p = (ListPropertyValue) value;
					embeddedMetadataList.add(constructEmbeddedMetadataElement(groupName, tagName, p.getValue()));
				} else if (value instanceof RecordListPropertyValue) {
					RecordListPropertyValue p = (RecordListPropertyValue) value;
					embeddedMetadataList.add(constructEmbeddedMetadataElement(groupName, tagName, p.getValue()));
				} else if (value instanceof ScalarPropertyValue) {
					ScalarPropertyValue p = (ScalarPropertyValue) value;
					embeddedMetadataList.add(constructEmbeddedMetadataElement(groupName, tagName, p.getValue()));
				}
			});
		}
		log.trace("<<retrieveEmbeddedMetadata()");
		return embeddedMetadataList;
	}

	/**
	 * (non-Javadoc)
	 * @param groupName group
	 * @param tagName tag name
	 * @param value value
	 * @return the EmbeddedMetadataElement
	 */
	private EmbeddedMetadataElement constructEmbeddedMetadataElement(String groupName, String tagName, Object value) {

		log.trace(">>constructEmbeddedMetadataElement()");
	
		// Only group, tag name and value are filled in; any other fields of the element are left
		// as they are after construction.
		EmbeddedMetadataElement embeddedMetadataElement = new EmbeddedMetadataElement();
		embeddedMetadataElement.setGroupName(groupName);
		embeddedMetadataElement.setTagName(tagName);
		embeddedMetadataElement.setTagValue(value);
		
		log.trace("<<constructEmbeddedMetadataElement()");
		return embeddedMetadataElement;
	}
	
	/**
	 * (non-Javadoc)
	 * @param tagValue value
	 * @param dataType data type
	 * @return the formatted value
	 */
	private String getValue(Object tagValue, String dataType) {
		String value = null;
		Object objValue = tagValue;
		// DATE values are cast to Date and formatted as year, month and day separated by colons.
		// If the cast or formatting fails, the error is logged and null is returned.
		if ("DATE".equalsIgnoreCase(dataType)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd");
				try {
					value = format.format((Date)objValue);
				} catch (Exception e) {
					log.error("Unable to format date ["+ String.valueOf(objValue)+"].", e);
				}
		} else {
			// Every other type uses toString. This relies on callers passing non-null values,
			// which both call sites in writeMetadata check first.
			value = objValue.toString();
		}
		return value;
	}
	
	private File createConfigFile(ServerPluginResources resource) throws BaseTeamsException{
		log.trace(">>createConfigFile");
		File configFile = new File(TeamsConstants.TEAMS_HOME_DIR + File.separator + "data" +
								File.separator + "config" + File.separator + "exiftool.config");
		// The cached flag makes the config file get built once per cache lifetime. Later calls
		// return the file path without checking or rewriting its contents.
		Boolean exifConfigFileExists = (Boolean) CacheManager.getInstance().getCachedObject("GENERAL_INFO","EXIFTOOL_CONFIG_FILE_EXISTS");

		if (exifConfigFileExists == null) {

			StringBuffer userDefinedTags = new StringBuffer(1024);
			StringBuffer subDirectoryTags = new StringBuffer(1024);

			FileWriter writer = null;
			BufferedWriter bufferedWriter = null;
			try {
				List<CustomTagConfigBuilder> customTagConfigBuilders = getCustomTagConfigBuilders();

				String start = "%Image::ExifTool::UserDefined";
				String end = ")";

				if (customTagConfigBuilders != null) {
					for (CustomTagConfigBuilder customTagConfigBuilder : customTagConfigBuilders) {

						String customTagConfigString = customTagConfigBuilder.buildConfig(resource);

						if (customTagConfigString != null && !StringUtils.isEmpty(customTagConfigString)) {
							// Each builder's output is split on semicolons. Every piece is then
							// routed either into the main UserDefined table body (userDefinedTags)
							// or, when it names a sub-table such as
							// "%Image::ExifTool::UserDefined::X", into subDirectoryTags.
							String[] configStrings = customTagConfigString.split(";");

							for (String configTagString : configStrings) {
								boolean isSubDirectoryTag = false;
								int startIndex = 0;
								int endIndex = 0;
								if (configTagString.startsWith(start)) {
									// The "::" suffix marks a sub-table definition rather than the
									// main UserDefined table.
									if (configTagString.startsWith(start + "::")) {
										isSubDirectoryTag = true;
									}

									endIndex = configTagString.indexOf(end);

									if (isSubDirectoryTag) {
										// A sub-table piece is copied up to and including its
										// first ")" and re-terminated with ";". Any text after
										// that ")" is appended to the main table body.
										subDirectoryTags.append(configTagString.substring(startIndex, endIndex + 1));
										subDirectoryTags.append(";");

										startIndex = endIndex;
										if (endIndex < configTagString.length()) {
											userDefinedTags.append(configTagString.substring(startIndex + 1));
										}
									} else {
										// A main-table piece contributes only the text between its
										// first "(" and first ")", so its entries merge with those
										// of other builders.
										startIndex = configTagString.indexOf("(");
										userDefinedTags.append(configTagString.substring(startIndex + 1, endIndex));
									}
								} else if (!configTagString.contains(start)) {
									// A piece that does not mention the table prefix is treated as
									// more entries for the main table and copied verbatim.
									userDefinedTags.append(configTagString);
								} else {
									// The table prefix appears mid-piece. The text before it
									// belongs to the main table, and the rest is handled as a
									// sub-table or as a main-table body with its last character
									// dropped.
									endIndex = configTagString.indexOf(start);
									userDefinedTags.append(configTagString.subSequence(startIndex, endIndex));
									String userDefinedString = configTagString.substring(endIndex);

									if (userDefinedString.startsWith(start + "::")) {
										subDirectoryTags.append(userDefinedString);
										subDirectoryTags.append(";");
									} else {
										startIndex = userDefinedString.indexOf("(");
										userDefinedTags.append(userDefinedString.substring(startIndex + 1, userDefinedString.length() - 1));
									}
								}
							}
						}
					}
				}

				// The file is written only when at least one main-table entry exists. The layout
				// is the main table "%Image::ExifTool::UserDefined = ( … );" followed by any
				// sub-tables.
				if (userDefinedTags != null && userDefinedTags.length() > 0) {

					StringBuffer customTagsConfigBuffer = new StringBuffer(1024);

					customTagsConfigBuffer.append(start + " = (" + "\n");
					customTagsConfigBuffer.append(userDefinedTags.toString());
					customTagsConfigBuffer.append(end + ";" + "\n");

					if (subDirectoryTags != null && subDirectoryTags.length() > 0) {
						customTagsConfigBuffer.append(subDirectoryTags.toString());
					}

					log.debug("User defined tags Configuration: " + customTagsConfigBuffer.toString());
					writer = new FileWriter(configFile);
					bufferedWriter = new BufferedWriter(writer);
					bufferedWriter.write(customTagsConfigBuffer.toString());
				}

			} catch (FileNotFoundException fe) {
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.CONFIG_FILE_CREATION_FAILED);
			} catch (IOException e) {
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.CONFIG_FILE_CREATION_FAILED);
			} finally {
				try {
					if(bufferedWriter != null){
					    bufferedWriter.close();
					}
					if(writer !=null){
					    writer.close();
					}
						
				} catch (IOException e) {
					log.error("An error occured while closing the writer objects");
				}
			}
			// The flag is set even when nothing was written, so an empty configuration is not
			// retried while the cache entry lasts.
			CacheManager.getInstance().setCachedObject("GENERAL_INFO", "EXIFTOOL_CONFIG_FILE_EXISTS", new Boolean(true));
		}
		log.trace("<<createConfigFile");
		return configFile;
		
	}
	
	private static List<CustomTagConfigBuilder> getCustomTagConfigBuilders() throws BaseTeamsException {
		log.trace(">>getCustomTagConfigBuilders");
		List<CustomTagConfigBuilder> customTagConfigBuilders = null;
		// Reads a comma-separated list of fully qualified class names from the METADATA/CONFIG
		// setting. An absent or empty setting yields an empty list.
		String classesString = com.eldanex.server.system.task.SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "EXIFTOOL_CUSTOM_TAG_CONFIG_BUILDER_CLASSES");
		
		if (classesString == null || classesString.length() == 0) {
			log.info("No custom tags builder specified");
			customTagConfigBuilders = new ArrayList(0);
		} else {
			String[] tagBuilderClasses = StringUtils.split(classesString, ',');
			customTagConfigBuilders = new ArrayList<CustomTagConfigBuilder>(tagBuilderClasses.length);
			for (int i = 0; i < tagBuilderClasses.length; i++) {
				String clazz = tagBuilderClasses[i].trim();
				try {
					// Each trimmed name is loaded and instantiated through its no-argument
					// constructor. Any failure, such as an unknown class or a wrong type, aborts
					// with WRITE_METADATA_FAILED and does not attach the cause.
					customTagConfigBuilders.add((CustomTagConfigBuilder)Class.forName(clazz).newInstance());
				} catch (Exception e) {
					throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.WRITE_METADATA_FAILED);
				}
			}
		}
		log.trace("<<getCustomTagConfigBuilders");
		return customTagConfigBuilders;
		
	}

}

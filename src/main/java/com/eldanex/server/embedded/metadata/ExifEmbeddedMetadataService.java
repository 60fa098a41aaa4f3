/*
 * Reads embedded metadata from an image file and writes tag values back into files by running an
 * external exiftool-style executable in a child process. Reading builds a command line, runs it
 * and flattens the JSON printed on standard output into a list of group, tag and value elements.
 * Writing turns each metadata entry into one tag-assignment argument, writes those arguments to a
 * UTF-8 argument file, and runs the executable with that file and an optional generated config
 * file. The generated config file and the custom-tag builder list behind it come from system
 * settings, and a cache flag stops the file being rebuilt on later writes.
 */
package com.eldanex.server.embedded.metadata;

import com.eldanex.common.TeamsConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.embedded.metadata.EmbeddedMetadata;
import com.eldanex.embedded.metadata.EmbeddedMetadataConstants;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transformer.TransformerConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ExifEmbeddedMetadataService implements EmbeddedMetadataService {

	
	private static final Log log = LogFactory.getLog(ExifEmbeddedMetadataService.class);
    /**
     * Path or name of the executable, used as the first token of both the read and the write
     * command lines, so it must be set before either method is called.
     */
    private String executable;
    
	
	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}


	/**
	 * Returns null when the tool prints nothing, and a possibly empty list otherwise; any failure
	 * while running or parsing is wrapped in a BaseTeamsException.
	 */
	public List<EmbeddedMetadataElement> extractMetadata(File importFile) throws BaseTeamsException {
    
        log.trace(">>extractMetadata()");
        List<EmbeddedMetadataElement> embeddedMetadataList = null;

        //Retreive the EXIF tool command settings and assemble into array tokens for 
        //Java process execution.
        //The default command options can be overridden in the system settings.
        //	-struct   -> This option get the metadata information about structure format like Subject, keywords
        //  -j        -> This option get metadata in JSON format 
        //  -g       ->  This option get the metadata in groups wise . eG: EXIF, IPTC and XMP
        
        String argString = SystemSettingTaskHelper.getSystemSetting("IMAGE", "CONFIG", "EMBEDDED_METADATA_SETTINGS", "-struct -j -g");
        // Splitting on a single space yields one array slot per option, so the command array is
        // the executable, then the options, then the file path as its last slot.
        String[] args = argString.split(" ");
        String[] command = new String[args.length + 2];
        command[0] = executable;
        for (int i = 0; i < args.length; i++) {
        	command[i + 1] = args[i];
        }
        // With the default setting and executable "exiftool", the command is [exiftool, -struct,
        // -j, -g, /abs/path/file].
        command[command.length - 1] = importFile.getAbsolutePath();
        
        // The buffer setting is in kilobytes, so the default of 100 gives 102400 bytes for reading
        // the process streams.
        try {

            //get the MAX buffer size setting for reading the process streams
            final int max_Buffer_size = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) * 1024;
            
            //execute EXIF tool native command, store the result of executable output and error stream into ProcessResult object
            ProcessResult result = ProcessUtils.execCommand(command, null, true, false, TransformerConstants.getDefaultTransformerTimeout(), max_Buffer_size);
            
            //Below "embeddedMetadataString" will contain a JSON array string which should look like below
            //------------------------
            //[{
            //"EXIF": { "ImageLength": 2997 }
            //}]
            String embeddedMetadataString = result.getStandardOutContents();
            // A null or empty standard output counts as a failed call and is reported by returning
            // null rather than an empty list.
            if (embeddedMetadataString == null || embeddedMetadataString.length() == 0) {
                log.error("No output returned from exif call");
                return null;
            }
            log.debug("Embedded metadata string: " + embeddedMetadataString);
            
            embeddedMetadataList = retrieveEmbeddedMetadata(embeddedMetadataString);
            
        } catch (Exception e) {
            // Catching Exception also covers JSON that does not parse into an array, such as a
            // ClassCastException from the cast in retrieveEmbeddedMetadata.
            throw new BaseTeamsException("message.error.import.exiftool-transformation-failed", "An error occurred executing the exiftool embedded metadata command: " + e, e);
        }
        log.trace("<<extractMetadata()");
        return embeddedMetadataList;
    }


    /*
     * This function extract the Embedded metadata (metadata name , value pair )from JSON string and add all embedded metadata into list  
     */
	public List<EmbeddedMetadataElement> retrieveEmbeddedMetadata(String embeddedMetadata){
		log.trace(">>retrieveEmbeddedMetadata()");
		List<EmbeddedMetadataElement> embeddedMetadataList = new ArrayList<EmbeddedMetadataElement>();
		
		// Only the first array element is read, because the read command names one file and the
		// tool prints one object per file.
		JSONArray jsonArray = (JSONArray)JSONValue.parse(embeddedMetadata);
		JSONObject jsonEmbeddedMetadata = (JSONObject)jsonArray.get(0);
		if (jsonEmbeddedMetadata != null) {
			
			// Each key is a group such as EXIF or XMP when -g is used; json-simple objects are
			// hash maps, so element order follows hash order, not the order of the output.
			for (Object groupName : jsonEmbeddedMetadata.keySet()) {
				log.debug("Embedded metadata group name: " + groupName);
				Object groupObject = jsonEmbeddedMetadata.get(groupName);
				if (groupObject instanceof JSONObject) {
					//categories like Photoshop, JFIF etc..
					JSONObject categoryJSONObject = (JSONObject)groupObject;
					
					// The category map uses plain tag names for simple values and space-joined
					// names such as "Creator Name" for fields nested in structures.
					Map<String, Object> tagValueMap = parseCategoryJSONObject(categoryJSONObject);
					if (tagValueMap != null && tagValueMap.size() > 0) {
						
						for (String tagName : tagValueMap.keySet()) {
							embeddedMetadataList.add(constructEmbeddedMetadataElement(groupName.toString(), tagName, tagValueMap.get(tagName)));
						}
					}
				} else if (groupObject instanceof JSONArray) {//array of values at the top level
					JSONArray jsonValueArray =(JSONArray)groupObject;
					List<Object> tagValueList = new ArrayList<Object>();
					for (Object jsonVAlueObject : jsonValueArray) {
						tagValueList.add(jsonVAlueObject);
					}
					// A top-level array has no group, so its values become one element whose group
					// is null and whose value is the copied list.
					embeddedMetadataList.add(constructEmbeddedMetadataElement(null, groupName.toString(), tagValueList));
				} else {//plain value at the top level, without a group
					embeddedMetadataList.add(constructEmbeddedMetadataElement(null, groupName.toString(), groupObject));
				}
			}
		}
		log.trace("<<retrieveEmbeddedMetadata()");
		return embeddedMetadataList;
	}
	
	private EmbeddedMetadataElement constructEmbeddedMetadataElement(String groupName, String tagName, Object value) {
		log.trace(">>constructEmbeddedMetadataElement()");
		EmbeddedMetadataElement embeddedMetadataElement = new EmbeddedMetadataElement();
		embeddedMetadataElement.setGroupName(groupName);
		embeddedMetadataElement.setTagName(tagName);
		embeddedMetadataElement.setTagValue(value);
		log.trace("<<constructEmbeddedMetadataElement()");
		return embeddedMetadataElement;
	}
	
	/**
	 * Dispatches on the JSON type of each tag value: arrays and objects are flattened into the
	 * same shared map, while scalars are stored as they are under the tag name.
	 */
	private Map<String, Object> parseCategoryJSONObject(JSONObject categoryJSONObject) {
		log.trace(">>parseCategoryJSONObject()");
		Map<String, Object> tagValueMap = new HashMap<String, Object>();
		for (Object tagName : categoryJSONObject.keySet()) {
			Object tagValueObject = categoryJSONObject.get(tagName);
			if (tagValueObject instanceof JSONArray) {//array in category JSON object
				parseJSONArray(tagName.toString(), (JSONArray)tagValueObject, tagValueMap);
			} else if (tagValueObject instanceof JSONObject) {
				//Structure tags are collected as lists of field maps
				parseJSONObject(tagName.toString(), (JSONObject)tagValueObject, tagValueMap);
			} else {
				//Normal tag with one value
				tagValueMap.put(tagName.toString(), tagValueObject);
			}
		}
		log.trace("<<parseCategoryJSONObject()");
		return tagValueMap;
	}
	
	/**
	 * Object entries are each turned into one more field map under the same tag name by
	 * parseJSONObject; scalar entries are collected into one list stored under the tag name, and
	 * only when at least one scalar was found.
	 */
	private void parseJSONArray(String tagName, JSONArray jsonArray, Map<String, Object> tagValueMap) {
		log.trace(">>parseJSONArray()");
		List<Object> tagValueList = new ArrayList<Object>();
		for (Object jsonTagObject : jsonArray) {
			if (jsonTagObject instanceof JSONObject) {//value is JSON object
				parseJSONObject(tagName, (JSONObject)jsonTagObject, tagValueMap);
			} else {//normal value
				tagValueList.add(jsonTagObject);
			}
		}
		if (tagValueList != null && tagValueList.size() > 0) {
			tagValueMap.put(tagName, tagValueList);
		}
		log.trace("<<parseJSONArray()");
	}
	
	/**
	 * Scalar fields of the object form one ordered field map appended to the list kept under
	 * tagName; nested objects and arrays recurse with a longer key. For example, Creator {Name: A,
	 * Info: {City: X}} yields "Creator" -> [{Name=A}] and "Creator Info" -> [{City=X}].
	 */
	private void parseJSONObject(String tagName, JSONObject jsonObject, Map<String, Object> tagValueMap) {
		log.trace(">>parseJSONObject()");
		LinkedHashMap<String,Object> structFieldMap = new LinkedHashMap<String, Object>();
		for (Object childTagName : jsonObject.keySet()) {
			// Joining parent and child with a space is what writeMetadata later uses to recognise
			// structure fields, by looking for a space in the tag name.
			String key = tagName + " " + childTagName.toString();
			Object childJSONObject = jsonObject.get(childTagName.toString());
			if (childJSONObject instanceof JSONObject) {//Structure / Collection exists inside structure/collection
				parseJSONObject(key, (JSONObject)childJSONObject, tagValueMap);
			} else if (childJSONObject instanceof JSONArray) {//array of values in collection
				parseJSONArray(key, (JSONArray)childJSONObject, tagValueMap);
			} else {
				structFieldMap.put(childTagName.toString(), jsonObject.get(childTagName.toString()));
			}
		}
		if (structFieldMap != null && structFieldMap.size() > 0) {
			// The list is created on first use, so repeated objects under one name, such as array
			// items, add one map each in encounter order.
			List<Map<String, Object>> tagValueMapList = (List<Map<String,Object>>)tagValueMap.get(tagName);
			if (tagValueMapList == null) {
				tagValueMapList = new ArrayList<Map<String, Object>>();
				tagValueMap.put(tagName, tagValueMapList);
			}
			tagValueMapList.add(structFieldMap);
		}
		log.trace("<<parseJSONObject()");
	}
	
	/**
	 * Entries with a null value are skipped; the rest are grouped into plain tags, one argument
	 * per value, and structure fields, one brace-enclosed argument per value index. File paths
	 * follow the tag arguments, and the whole list goes through an argument file rather than the
	 * command line.
	 */
	public void writeMetadata(List<EmbeddedMetadata> embeddedMetadataList, List<File> files, ServerPluginResources resource) throws BaseTeamsException {
		log.trace(">>writeMetadata");
		
		// The namespace defaults to "otmm" and is only used for XMP entries whose tag type is
		// CUSTOM.
		String namespaceTag = SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "NAMESPACE_TAG", "otmm");
		
		List<String> commands = new ArrayList<String>();
		commands.add(executable);
		// The config file, when present, is placed directly after the executable, ahead of every
		// other option.
		File configFile = createConfigFile(resource);
		if (configFile != null && configFile.exists()) {
			commands.add("-config");
			commands.add(configFile.getAbsolutePath());
		}
		List<String> arguments = new ArrayList<String>();
		if (embeddedMetadataList != null) {
			// Groups structure fields by the text before the first space, so "Creator Name" and
			// "Creator City" both land under "Creator".
			Map<String, List<EmbeddedMetadata>> structuredTagsMap = new HashMap<String, List<EmbeddedMetadata>>();
			for (EmbeddedMetadata embeddedMetadata : embeddedMetadataList) {
				String tagName = embeddedMetadata.getTagName();
				if (embeddedMetadata.getTagValue() != null) {
					if (tagName.indexOf(" ") != -1) { //Tags which belongs to structure should have " " in tag name
						String structuredTagName = tagName.substring(0, tagName.indexOf(" "));
						List<EmbeddedMetadata> structuredTags = structuredTagsMap.get(structuredTagName);
						if (structuredTags == null) {
							structuredTags = new ArrayList<EmbeddedMetadata>();
							structuredTagsMap.put(structuredTagName, structuredTags);
						}
						structuredTags.add(embeddedMetadata);
					} else {
						if (embeddedMetadata.getTagValue() != null) {
							Object value = embeddedMetadata.getTagValue();
							List<Object> tagValues = null;
							if (value != null) {
								// A collection value is written once per element; a single value
								// is wrapped in a one-item list so both cases share the loop
								// below.
								if (value instanceof Collection) {
									tagValues = (List<Object>)embeddedMetadata.getTagValue();
								} else {
									tagValues = new ArrayList<Object>();
									tagValues.add(value);
								}
							}
							for (Object tagValue : tagValues) {
								String command = null;
								//Custom XMP tags are written to the configured namespace
								if (embeddedMetadata.getGroupName().equalsIgnoreCase("XMP") && embeddedMetadata.getTagType().equalsIgnoreCase("CUSTOM")) {
									// For group IPTC, tag Keywords and value list [a, b], this
									// yields two arguments, "-IPTC:Keywords=a" and
									// "-IPTC:Keywords=b"; a custom XMP tag Rating with value 5
									// yields "-xmp-otmm:Rating=5".
									command = "-xmp-" + namespaceTag + ":" + tagName + "=" + getValue(tagValue, embeddedMetadata.getValueType());
								} else {
									command = "-" + embeddedMetadata.getGroupName() + ":" + tagName + "=" + getValue(tagValue, embeddedMetadata.getValueType());
								}
								
								log.debug("Flattened Tag value: [" + command + "]");
								arguments.add(command);
							}
						}
					}
				}
			}
			// Group and tag type of each structure are taken from its first field, and the order
			// of structures follows hash-map iteration.
			if (structuredTagsMap.size() > 0) {
				for (String structuredTagName : structuredTagsMap.keySet()) {
					List<EmbeddedMetadata> sturcturedDataList = structuredTagsMap.get(structuredTagName);
					EmbeddedMetadata embeddedMetadata = sturcturedDataList.get(0);
					// The loop bound starts at 1 and grows to the largest value count seen among
					// the fields while building index 0, so a structure with list-valued fields
					// emits one argument per index.
					int length = 1;
					//Structured data may be single or multiple values; one argument is written per value index.
					for (int i = 0; i < length; i++) {
						
						StringBuffer commandStringBuffer = new StringBuffer();
						//Custom XMP tags are written to the configured namespace
						if (embeddedMetadata.getGroupName().equalsIgnoreCase("XMP") && embeddedMetadata.getTagType().equalsIgnoreCase("CUSTOM")) {
							commandStringBuffer.append("-" + "XMP-" + namespaceTag + ":" + structuredTagName + "=");
						} else {
							commandStringBuffer.append("-" + embeddedMetadata.getGroupName() + ":" + structuredTagName + "=");
						}
						commandStringBuffer.append("{");
						for (EmbeddedMetadata structuredData : sturcturedDataList) {
							Object value = structuredData.getTagValue();
							List<Object> tagValues = null;
							if (value != null) {
								if (value instanceof Collection) {
									tagValues = (List<Object>)structuredData.getTagValue();
								} else {
									tagValues = new ArrayList<Object>();
									tagValues.add(value);
								}
							}
							if (tagValues != null && tagValues.size() > 0) {
								// Example: Creator Name [A, B] and Creator City [X] in group XMP
								// give "-XMP:Creator={Name=A,City=X}" for index 0 and
								// "-XMP:Creator={Name=B}" for index 1, since City has no second
								// value.
								if (length < tagValues.size()) {
									length = tagValues.size();
								}
								if (i < tagValues.size()) {
									Object tagValue = tagValues.get(i);
									if (tagValue != null) {
										// The field name is the part of the tag name after the
										// first space, so "Creator Name" contributes "Name=".
										commandStringBuffer.append(structuredData.getTagName().substring(structuredData.getTagName().indexOf(" ") + 1) + "=");
										// The group comes from the first entry of the structure,
										// while each field is formatted by its own value type.
										String objValue = getValue(tagValue, structuredData.getValueType());
										// Only CHAR and STRING fields are escaped, replacing each
										// key of the escape table by its mapped text, so text
										// values cannot break the brace syntax; dates and numbers
										// go in unescaped.
										if ("CHAR".equalsIgnoreCase(structuredData.getValueType()) || "STRING".equalsIgnoreCase(structuredData.getValueType())) {
											for (String escapeCharacter : EmbeddedMetadataConstants.ESCAPE_CHARACTERS.keySet()) {
												objValue = objValue.replaceAll(escapeCharacter, EmbeddedMetadataConstants.ESCAPE_CHARACTERS.get(escapeCharacter));
											}
										}
										commandStringBuffer.append(objValue);
										commandStringBuffer.append(",");
									}
								}
							}
						}
						// Removes the comma left after the last field before the closing brace is
						// added.
						commandStringBuffer.deleteCharAt(commandStringBuffer.length() - 1);
						commandStringBuffer.append("}");
						log.debug("Structured Tag Value: [" + commandStringBuffer.toString() + "]");
						arguments.add(commandStringBuffer.toString());
					}
				}
			}
		}
		
		String filePath = null;
		if (files != null) {
			for (File file : files) {
				String absolutePath = file.getAbsolutePath();
				arguments.add(absolutePath);
				// The argument file is created in the directory of the last listed file, found as
				// the text before the final path separator.
				filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
			}
		}
		BufferedWriter bufferedWriter = null;
		
		try {
			File argsFile = File.createTempFile("args", ".txt", new File(filePath
									+ File.separator));
			bufferedWriter = 
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(argsFile), "UTF-8"));
			for (String arg : arguments) {
				// Each argument becomes one line of the file; toArgFileLine keeps a multi-line
				// value as a single line.
				bufferedWriter.write(toArgFileLine(arg) + "\n");
			}
			bufferedWriter.close();
			// Clearing the reference after the explicit close keeps the finally block from closing
			// the writer a second time.
			bufferedWriter = null;
			// The -@ option makes the tool read its remaining arguments from the file, one per
			// line.
			commands.add("-@");
			commands.add(argsFile.getAbsolutePath());
		
			final int max_Buffer_size = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) * 1024;
			ProcessResult result = ProcessUtils.execCommand(commands.toArray(new String[0]), null, true, true, TransformerConstants.getDefaultTransformerTimeout(), max_Buffer_size);
			String embeddedMetadataStdOut = result.getStandardOutContents();

			// An empty standard output is only logged, together with any error text; it does not
			// make the method fail.
			if (StringUtils.isBlank(embeddedMetadataStdOut)) {
				log.error("No output returned while writing metadata to file");
				String embeddedMetadataStdErr = result.getStandardErrContents();
				if (StringUtils.isNotBlank(embeddedMetadataStdErr)) {
					log.error("Write metadata reported warning or error with detail:" + embeddedMetadataStdErr);
				}
			} 
			
			//Exiftool keeps a backup of each input file with an "_original" suffix
			if (files != null) {
				for (File file :  files) {
					// The tool leaves a copy of each written file with "_original" appended to its
					// name; these copies are removed so only the updated files remain.
					File originalFile = new File(file.getAbsolutePath() + "_original");
					if (originalFile.exists()) {
						originalFile.delete();
					}
				}
			}
			//delete the argument file
			if (argsFile.exists()) {
				argsFile.delete();
			}
			
		} catch (Exception e)  {
			// Any failure, including creating the temp file or running the process, is reported as
			// WRITE_METADATA_FAILED with the original exception as cause.
			throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.WRITE_METADATA_FAILED, e.getMessage(), e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					log.error("An error occured while closing the writer object");
				}
			}
		}
		
		log.trace("<<writeMetadata");
	}
	
	/*
	 * Each line of the exiftool argument file is one argument. Arguments spanning several
	 * lines are written as exiftool C strings so they stay a single argument.
	 */
	private static String toArgFileLine(String arg) {
		// Lines without a line feed or carriage return are returned unchanged.
		if (arg.indexOf('\n') == -1 && arg.indexOf('\r') == -1) {
			return arg;
		}
		// Backslashes are doubled first so that the escapes added next are not escaped again;
		// "a\nb" over two lines becomes "#[CSTR]a\\nb" on one line.
		return "#[CSTR]" + arg.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Builds the config file from the custom-tag builders only when the cache has no flag yet, and
	 * always returns the file path; the caller checks whether the file exists before using it.
	 */
	private File createConfigFile(ServerPluginResources resource) throws BaseTeamsException {
		log.trace(">>createConfigFile");
		File configFile = new File(TeamsConstants.TEAMS_HOME_DIR 
					+ File.separator + "data" 
					+ File.separator + "config" 
					+ File.separator  + "exiftool.config");
		
		// The flag is set after the first build attempt, even when no tags were written; a thrown
		// exception skips setting it, so the next call tries again.
		Boolean exifConfigFileExists = (Boolean) CacheManager.getInstance().getCachedObject("GENERAL_INFO", "EXIFTOOL_CONFIG_FILE_EXISTS");
	
		if (exifConfigFileExists == null) { 
     
			StringBuffer userDefinedTags = new StringBuffer();
			StringBuffer subDirectoryTags = new StringBuffer();
	
			FileWriter writer = null;
			BufferedWriter bufferedWriter = null;
	
			try {
				List<CustomTagConfigBuilder> customTagConfigBuilders = ExifEmbeddedMetadataService.getCustomTagConfigBuilders();
				String start = "%Image::ExifTool::UserDefined";
				String end = ")";
				if (customTagConfigBuilders != null) {
					for (CustomTagConfigBuilder customTagConfigBuilder : customTagConfigBuilders) {
						String customTagConfigString = customTagConfigBuilder.buildConfig(resource);
						if (customTagConfigString != null && !StringUtils.isEmpty(customTagConfigString)) {
							// Each builder string is split on ";", and each piece is sorted by
							// where the UserDefined table prefix appears in it.
							String[] configStrings = customTagConfigString.split(";");
							for (String configTagString : configStrings) {
								boolean isSubDirectoryTag = false;
								int startIndex = 0;
								int endIndex = 0;
								if (configTagString.startsWith(start)) {
									// A prefix followed by "::" marks a sub-table definition,
									// which is kept separate and written after the main
									// UserDefined table.
									if (configTagString.startsWith(start + "::")) {
										isSubDirectoryTag = true;
									} 
									endIndex = configTagString.indexOf(end);
									if (isSubDirectoryTag) {
										// For a sub-table piece, the text up to and including the
										// first ")" goes to the sub-table part with its ";"
										// restored, and any text after that ")" joins the main
										// table body.
										subDirectoryTags.append(configTagString.substring(startIndex, endIndex + 1));
										subDirectoryTags.append(";");
										startIndex = endIndex;
										if (endIndex < configTagString.length()) {
											userDefinedTags.append(configTagString.substring(startIndex + 1));
										}
									} else {
										// For a main-table piece, only the text between the first
										// "(" and the first ")" is kept, so
										// "%Image::ExifTool::UserDefined = (A)" contributes "A".
										startIndex = configTagString.indexOf("(");
										userDefinedTags.append(configTagString.substring(startIndex + 1, endIndex ));
									}	
								} else if (!configTagString.contains(start)) {
									// A piece without the prefix is taken to be part of the main
									// table body and is appended whole.
									userDefinedTags.append(configTagString);
								} else {
									// When the prefix appears mid-piece, the text before it joins
									// the main body and the rest is handled as a sub-table or
									// main-table definition.
									endIndex = configTagString.indexOf(start);
									userDefinedTags.append(configTagString.subSequence(startIndex, endIndex));
									String userDefinedString = configTagString.substring(endIndex);
									if (userDefinedString.startsWith(start + "::")) {
										subDirectoryTags.append(userDefinedString);
										subDirectoryTags.append(";");
									} else {
										startIndex = userDefinedString.indexOf("(");
										// Here the main-table contents run from the first "(" up
										// to but not including the last character of the piece.
										userDefinedTags.append(userDefinedString.substring(startIndex + 1, userDefinedString.length() -1));
									}
								}
							}
						}
					}
				}
				
				// Output is "%Image::ExifTool::UserDefined = (", the merged body, ");" and then
				// the sub-table definitions; no file is written when the body is empty.
				if (userDefinedTags != null && userDefinedTags.length() > 0) {
					StringBuffer customTagsConfigBuffer = new StringBuffer();
					customTagsConfigBuffer.append(start + " = (\n");
					customTagsConfigBuffer.append(userDefinedTags.toString());
					customTagsConfigBuffer.append(end + ";\n");
					if (subDirectoryTags != null && subDirectoryTags.length() > 0) {
						customTagsConfigBuffer.append(subDirectoryTags.toString());
					}
					log.debug("User defined tags Configuration: " + customTagsConfigBuffer.toString());
					writer = new FileWriter(configFile);
					bufferedWriter = new BufferedWriter(writer);

					bufferedWriter.write(customTagsConfigBuffer.toString());
				}
			} catch (FileNotFoundException e) {
				// Both write failures map to CONFIG_FILE_CREATION_FAILED without the original
				// exception attached.
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.CONFIG_FILE_CREATION_FAILED);
			} catch (IOException e) {
				throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.CONFIG_FILE_CREATION_FAILED);
			} finally {
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
					if (writer != null) {
						writer.close();
					}
				} catch (IOException e) {
					log.error("An error occured while closing the writer objects");
				}
			}
			CacheManager.getInstance().setCachedObject("GENERAL_INFO", "EXIFTOOL_CONFIG_FILE_EXISTS", new Boolean(true));
		}
		log.trace("<<createConfigFile");
		return configFile;
	}
	
	/**
	 * Formats a value as argument text: DATE values become "yyyy:MM:dd", so 7 March 2010 becomes
	 * "2010:03:07", and every other type uses toString.
	 */
	private String getValue(Object tagValue, String dataType) {
		String value = null;
		Object objValue = tagValue;
		// Dates are written as "yyyy:MM:dd", for example 2010:03:07. A non-Date value passed as
		// DATE fails the cast and is logged.
		if ("DATE".equalsIgnoreCase(dataType)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd");
			try {
				value = format.format((Date)objValue);
			} catch (Exception e) {
				// On a failed date cast the method returns null after logging.
				log.error("Unable to format date [" + String.valueOf(objValue) + "].", e);
			}
		} else {
			value = objValue.toString();
		}
		return value;
	}
	
	/**
     * Constructs the list of custom tag config builder classes configured in system settings
     * @return a list of custom tag config builder instances
     * @throws BaseTeamsException
     */
    public static List<CustomTagConfigBuilder> getCustomTagConfigBuilders() throws BaseTeamsException {
    	// Instantiates each configured builder through its no-argument constructor; one failing
    	// class aborts the whole list.
    	log.trace(">>getCustomTagConfigBuilders");
		List<CustomTagConfigBuilder> customTagConfigBuilders = null;
		String classesString = SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "EXIFTOOL_CUSTOM_TAG_CONFIG_BUILDER_CLASSES");
		if (classesString != null && classesString.length() != 0) {
			// The setting is a comma-separated list of class names, and each name is trimmed
			// before loading.
			String[] tagBuilderClasses = StringUtils.split(classesString, ',');
			customTagConfigBuilders = new ArrayList<CustomTagConfigBuilder>(tagBuilderClasses.length);
			for (int i = 0;i < tagBuilderClasses.length; i++) {
				String clazz = tagBuilderClasses[i].trim();
				try {
					customTagConfigBuilders.add((CustomTagConfigBuilder)Class.forName(clazz).newInstance());
				} catch (Exception e) {
					throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.WRITE_METADATA_FAILED);
				}
			}
		} else {
			log.info("No custom tags builder specified");
			// A missing or empty setting yields an empty list rather than null, so callers can
			// iterate without a null check.
			customTagConfigBuilders = new ArrayList<CustomTagConfigBuilder>(0);
		}
		log.trace("<<getCustomTagConfigBuilders");
        return customTagConfigBuilders;
    }
}

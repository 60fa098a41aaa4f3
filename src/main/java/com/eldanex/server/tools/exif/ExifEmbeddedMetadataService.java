package com.eldanex.server.tools.exif;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;
import com.eldanex.embedded.metadata.EmbeddedMetadataService;
import com.eldanex.transformer.TransformerConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ExifEmbeddedMetadataService implements EmbeddedMetadataService
{

    /** Logger instance. */
    private static final Log log = LogFactory.getLog(ExifEmbeddedMetadataService.class);

    /** A handle to the exiftool executable file. */
    private String executable;

    /**
     * The preference is given in kilobytes and converted to bytes, so the default of 100 gives
     * 102400. It is read once when the class loads.
     */
    private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) * 1024;

    
    public List<EmbeddedMetadataElement> extractMetadata(File importFile) throws BaseTeamsException
    {
        log.trace(">>extractMetadata()");
        List<EmbeddedMetadataElement> embeddedMetadataList = null;


        /* Read the command line options from the configuration file. */
        String argString = Preferences.getPreference("IMAGE", "CONFIG", "EMBEDDED_METADATA_SETTINGS", "-struct -j -g");
        // The arguments are split on single spaces, so an argument cannot itself contain a space.
        // Consecutive spaces produce empty arguments.
        String[] args = argString.split(" ");

        /* Append the supplied arguments to the specification. */
        String[] command = new String[args.length + 2];
        command[0] = executable;
        for (int i = 0; i < args.length; i++)
        {
            command[i + 1] = args[i];
        }
        command[command.length - 1] = importFile.getAbsolutePath();

        /* Perform the command. */
        try
        {
            /* Execute the command and read the results. */
            ProcessResult result = ProcessUtils.execCommand(command, null, true, false, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT, max_Buffer_size);
            String embeddedMetadataString = result.getStandardOutContents();
            if (embeddedMetadataString == null || embeddedMetadataString.length() == 0)
            {
                log.error("No output returned from exif call");
                // Empty output gives null rather than an empty list, so callers must handle both.
                return null;
            }
            log.debug("Embedded metadata string: " + embeddedMetadataString);
            /* Convert the JSON string to a list of embedded metadata elements. */
            embeddedMetadataList = retrieveEmbeddedMetadata(embeddedMetadataString);
        }
        catch (Exception e)
        {
            throw new BaseTeamsException("message.error.import.exiftool-transformation-failed",
                    "An error occurred executing the exiftool embedded metadata command: " + e, e);
        }

        log.trace("<<extractMetadata()");
        return embeddedMetadataList;
    }

    /**
     * The input is expected to be a JSON array whose first element is an object of group name to
     * value. A string that does not parse to an array makes this throw.
     */
    public List<EmbeddedMetadataElement> retrieveEmbeddedMetadata(String embeddedMetadata)
    {
        log.trace(">>retrieveEmbeddedMetadata()");

        List<EmbeddedMetadataElement> embeddedMetadataList = new ArrayList<EmbeddedMetadataElement>();

        /* Parse the Json string into a list of JsonObjects. */
        JSONArray jsonArray = (JSONArray) JSONValue.parse(embeddedMetadata);

        /* We should only have one record. */
        JSONObject jsonEmbeddedMetadata = (JSONObject) jsonArray.get(0);

        if (jsonEmbeddedMetadata != null)
        {
            Object groupObject;
            String groupName;

            for (Object key : jsonEmbeddedMetadata.keySet())
            {
                groupName = key.toString();
                log.debug("Embedded metadata group name: " + key);

                groupObject = jsonEmbeddedMetadata.get(key);
                // With grouped output, object values are groups of tags. Array and plain values
                // are stored with a null group name under their key.
                if (groupObject instanceof JSONObject)
                {
                    /* The JSONObject should be a mapping of field name to value. */
                    JSONObject categoryJSONObject = (JSONObject) groupObject;
                    Map<String, Object> tagValueMap = parseCategoryJSONObject(categoryJSONObject);

                    // Parse the JSONObject and add the records to the list.
                    if (tagValueMap != null && tagValueMap.size() > 0)
                    {
                        for (String tagName : tagValueMap.keySet())
                        {
                            embeddedMetadataList.add(constructEmbeddedMetadataElement(groupName, tagName, tagValueMap.get(tagName)));

                        }
                    }
                }
                else if (groupObject instanceof JSONArray)
                {
                	JSONArray jsonValueArray = (JSONArray)groupObject;
                	 List<Object> tagValueList = new ArrayList<Object>();
                	 for (Object jsonVAlueObject : jsonValueArray)
                     {
                         tagValueList.add(jsonVAlueObject);
                     }
                	 // Add the list of object values to the group name.
                	 embeddedMetadataList.add(constructEmbeddedMetadataElement(null, groupName, tagValueList));
                }
                else
                {
                    embeddedMetadataList.add(constructEmbeddedMetadataElement(null, groupName, groupObject));
                }
            }
        }

        log.trace("<<retrieveEmbeddedMetadata()");
        return embeddedMetadataList;
    }

    /**
     * Embedded Metadata Constructor
     * 
     * @param groupName
     * @param tagName
     * @param value
     * @return
     */
    private EmbeddedMetadataElement constructEmbeddedMetadataElement(String groupName, String tagName, Object value)
    {
        log.trace(">>constructEmbeddedMetadataElement()");
        EmbeddedMetadataElement embeddedMetadataElement = new EmbeddedMetadataElement();
        embeddedMetadataElement.setGroupName(groupName);
        embeddedMetadataElement.setTagName(tagName);
        embeddedMetadataElement.setTagValue(value);
        log.trace("<<constructEmbeddedMetadataElement()");
        return embeddedMetadataElement;
    }

    /**
     * Parse the JSONObject with field name to values.
     * 
     * @param categoryJSONObject
     */
    private Map<String, Object> parseCategoryJSONObject(JSONObject categoryJSONObject)
    {
        log.trace(">>parseCategoryJSONObject()");
        // A HashMap does not keep tag order within a group.
        Map<String, Object> tagValueMap = new HashMap<String, Object>();

        Object jsonVAlueObject;
        for (Object tagName : categoryJSONObject.keySet())
        {
            jsonVAlueObject = categoryJSONObject.get(tagName);
            if (jsonVAlueObject instanceof JSONArray)
            {
                parseJSONArray(tagName.toString(), (JSONArray) jsonVAlueObject, tagValueMap);
            }
            else if (jsonVAlueObject instanceof JSONObject)
            {
                parseJSONObject(tagName.toString(), (JSONObject) jsonVAlueObject, tagValueMap);
            }
            else
            {
                // A plain value is stored directly under the tag name. Array and struct values are
                // expanded into the map by the helpers below.
                tagValueMap.put(tagName.toString(), jsonVAlueObject);
            }
        }
        log.trace("<<parseCategoryJSONObject()");
        return tagValueMap;
    }

    /**
     * Parse the JSONArray and add the values to the tag's value.
     * 
     * @param tagName
     * @param jsonArray
     * @param tagValueMap
     */
    private void parseJSONArray(String tagName, JSONArray jsonArray, Map<String, Object> tagValueMap)
    {
        log.trace(">>parseJSONArray()");
        List<Object> tagValueList = new ArrayList<Object>();
        for (Object jsonTagObject : jsonArray)
        {
            if (jsonTagObject instanceof JSONObject)
            {
                // Struct elements go into their own list in the map under the tag name. Only the
                // plain values are gathered here.
                parseJSONObject(tagName, (JSONObject) jsonTagObject, tagValueMap);
            }
            else
            {
                // Set the Array tag value object to the tagValueMap.
                tagValueList.add(jsonTagObject);
            }
        }
        if (tagValueList != null && tagValueList.size() > 0)
        {
            Object existingValue = tagValueMap.get(tagName);
            if (existingValue instanceof List)
                ((List<Object>) existingValue).addAll(tagValueList);
            else
                tagValueMap.put(tagName, tagValueList);
        }
        log.trace("<<parseJSONArray()");
    }

    /**
     * Parses a struct value; its plain fields are added as one field map to the
     * list stored under the tag name, nested structs and arrays are parsed
     * under the combined field name.
     * 
     * @param structTagName 
     * @param jsonObject - Struct Json Object 
     * @param structTagValueMap 
     */
    private void parseJSONObject(String structTagName, JSONObject jsonObject,
			Map<String, Object> structTagValueMap) {
    	
		 log.trace(">>parseJSONObject()");

		 String structFieldName;
		 
		 Object structFieldObject;
         Map<String, Object> structFieldMap = new LinkedHashMap<String, Object>();
         
         for (Object structFieldNameObject : jsonObject.keySet())
         {
        	 // The nested name joins the parent and field names with a space. For example, tag
        	 // "Region" and field "Name" give "Region Name".
        	 structFieldName = structTagName +" "+structFieldNameObject.toString();

        	 structFieldObject = jsonObject.get(structFieldNameObject.toString());
             
        	 if(structFieldObject instanceof JSONObject){
        		 parseJSONObject(structFieldName, (JSONObject) structFieldObject, structTagValueMap);
        	 }
        	 else if(structFieldObject instanceof JSONArray){
        		 // This is a recursive call
        		 parseJSONArray(structFieldName, (JSONArray) structFieldObject, structTagValueMap);
        	 }
        	 else{
        		 structFieldMap.put(structFieldNameObject.toString(), jsonObject.get(structFieldNameObject.toString()));
        	 }
         }
         
         if(structFieldMap != null && structFieldMap.size()>0){
        	 // Add the struct as collection of field map
        	 List<Map<String,Object>> tagValueMapList = (List<Map<String, Object>>) structTagValueMap.get(structTagName);
        	 if(tagValueMapList == null){
        		 tagValueMapList = new ArrayList<Map<String,Object>>();
        		 structTagValueMap.put(structTagName, tagValueMapList);
        	 }
        	 // Repeated structs under one tag each add one map, in order. A struct with only
        	 // nested fields adds no map.
        	 tagValueMapList.add(structFieldMap);
         }
         
		 log.trace("<<parseJSONObject()");
		
		
	}
    /**
     * @return the executable
     */
    public String getExecutable()
    {
        return this.executable;
    }

    /**
     * @param executable
     *            the executable to set
     */
    public void setExecutable(String executable)
    {
        this.executable = executable;
    }

}

/*
 * Builds and processes metadata extraction for assets being imported, then writes the results into
 * each asset's metadata collection. submitTransformationRequestForImport calls
 * prepareImportTransformationRequest, which either builds a PROPERTIES job for the remote
 * transformation service or, when a non-default embedded metadata service is configured, extracts
 * metadata from the local file at once and returns no request. When the service's response
 * arrives, processTransformationResponseForImport copies basic file properties such as width and
 * height onto the asset and, for the default service, maps embedded tags onto the configured
 * fields. Both embedded paths run the same sequence: retrieveMetadata, updateMetadataValues,
 * processMetadataValues, validateAndAddTableValues, updateAssetMetadataCollection. The date
 * formats read by initialize live in one static list shared by every instance and used while
 * processing dates.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.FileUtils;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.BaseTransformationParams;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.embedded.metadata.DefaultEmbeddedMetadataService;
import com.eldanex.server.embedded.metadata.EmbeddedMetadataService;
import com.eldanex.server.embedded.metadata.factory.EmbeddedMetadataFactory;
import com.eldanex.server.embedded.metadata.result.GroupProperties;
import com.eldanex.server.embedded.metadata.result.MetadataProperties;
import com.eldanex.server.embedded.metadata.result.PropertyValue;
import com.eldanex.server.embedded.metadata.result.ScalarPropertyValue;
import com.eldanex.server.embedded.metadata.task.RetrieveEmbeddedMetadataConfigTask;
import com.eldanex.server.embedded.metadata.util.EmbeddedMetadataUtil;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Metadata transformer
 */
public class MetadataTransformer extends RemoteTransformer implements RemoteImportTransformer {
	

	private static final Log log = LogFactory.getLog(MetadataTransformer.class);
	
	/**
	 * Attribute-name prefix read by initialize, for keys such as DATE_FORMAT0 or DATE_FORMAT1; any
	 * other key beginning with this prefix is also accepted as a date format.
	 */
	private static final String DATE_FORMAT_STR = "DATE_FORMAT";
	/**
	 * Mapping types are compared case-insensitively with each configuration's mapping type: REGEX
	 * entries feed getFieldToRegExMap, and EMBEDDED entries map a tag onto a field in
	 * retrieveMetadata.
	 */
	private static final String REGEX_MAPPING_TYPE = "REGEX";
	private static final String EMBEDDED_MAPPING_TYPE = "EMBEDDED";
	
	//Date formats configured through the DATE_FORMAT* transformer attributes
	private static List<String> supportedDateFormats=null;
	
	/*
	 * Initialize the configured date formats
	 */
	@SuppressWarnings("rawtypes")
  public void initialize(TransformerInfo info, Map<String,String> configurationAttributesMap) {
		
		//All configured date formats are added to supportedDateFormats
		if(supportedDateFormats==null&&configurationAttributesMap != null &&!configurationAttributesMap.isEmpty()){
			// The list is created only on the first call that has a non-empty map; because of the
			// null check, later calls keep the first list even if they pass other attributes.
			supportedDateFormats = new ArrayList<String>();
			
			// A copy of the keys is taken so that numbered formats can be removed from it, leaving
			// only the keys the second pass still has to look at.
			List<String> attributeNames = new ArrayList<String>();
			attributeNames.addAll(configurationAttributesMap.keySet());
			
			//Numbered date formats are added first, in index order
			int attrCnt = configurationAttributesMap.size();
			// The index runs from 0 up to and including the map size. For a map {DATE_FORMAT0,
			// DATE_FORMAT2, X}, the size is 3, so DATE_FORMAT0 to DATE_FORMAT3 are checked and the
			// formats for 0 and 2 are added in that order; gaps are simply skipped.
			for(int index=0;index<=attrCnt;index++){
				String attributeName = DATE_FORMAT_STR + index;
				if(configurationAttributesMap.containsKey(attributeName)){
					// Removing the key here keeps the second pass from adding the same format
					// twice.
					attributeNames.remove(attributeName);
					String dateFormat = configurationAttributesMap.get(attributeName);
					// A key mapped to null adds no format.
					if(dateFormat!=null){
						supportedDateFormats.add(dateFormat);
					}
				}
			}
			// Keys left over that still start with the prefix are appended after the numbered
			// ones, in the order the map's key set returns them. This covers non-numeric suffixes
			// and indexes beyond the map size, such as DATE_FORMAT7 in a three-entry map.
			if(!attributeNames.isEmpty()){
				Iterator<String> attribNamesIter = attributeNames.iterator();
				while (attribNamesIter.hasNext()) {
					String attribName = attribNamesIter.next();
					if(attribName.startsWith(DATE_FORMAT_STR)){
						String dateFormat = configurationAttributesMap.get(attribName);
						if(dateFormat!=null){
							supportedDateFormats.add(dateFormat);
						}
					}
				}
			}
		}
	}

	/**
	 * Transformation Request is submitted using DMTS
	 * Once the transformation request is processed by the DMTS the response would be posted , this response needs to be processed
	 * If the metadata is fetched for a file , the basic metadata properties are derived from the transformation response posted by the DMTS
	 */
	
	/**
	 * Gets the fetched metadata associated with the file with respect to a particular asset.
	 * The metadata fetched is associated with the Asset object of the source whose metadata is in progress.
	 *   
	 * @param transformationResponse
	 * @param asset
	 * @throws BaseTeamsException
	 */
	private void setFileMetadata(String transformationResponse,Asset asset) throws BaseTeamsException {
		log.trace(">>setFileMetadata()");
		
		// The response must be a JSON object whose operationResults array has at least one entry;
		// only the first entry's properties array is read.
		JSONObject responseJSON = (JSONObject) JSONValue.parse(transformationResponse);

		JSONArray operationResultArray = (JSONArray) responseJSON.get("operationResults");
		JSONObject operationResult = (JSONObject) operationResultArray.get(0);
		
		// The properties array is serialized back to text so that Jackson can bind it to typed
		// GroupProperties objects.
		String basicMetadataJSON = ((JSONArray) operationResult.get("properties")).toString();

		ObjectMapper mapper = JacksonSerializationUtil.getMapperObject();
		List<GroupProperties> groupProperties = null;
		try {

			// A constructed collection type is needed because List<GroupProperties> cannot be
			// written as a class literal after erasure; without it Jackson would produce plain
			// maps.
			CollectionType typeReference = TypeFactory.defaultInstance().constructCollectionType(List.class, GroupProperties.class);
			groupProperties = mapper.readValue(basicMetadataJSON, typeReference);
		} catch (Exception e) {
			log.error("An error occurred while processing the file Metadata transformation response "+e);
			// Any binding failure is rethrown as a callback-processing error, and the original
			// exception is kept as the cause.
			throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_CALL_BACK_PROCESSING_FAILED,e.getMessage(),e);
		}
		
		// Only the first group named exactly File:BasicProperties is used; if there is none, the
		// asset's metadata is left unchanged.
		GroupProperties basicFileMetadata = groupProperties.stream().filter(groupProperty -> groupProperty.getName().equals("File:BasicProperties")).findFirst().orElse(null);
		
		if(basicFileMetadata!=null){
			
				MetadataProperties metadataProperties = basicFileMetadata.getMetadataProperties();
				
				// The asset gets a new collection if it has none, so that extractMetadataValue
				// always has a place to add fields.
				MetadataCollection mc = asset.getMetadata();
				if(mc==null){
					mc = new MetadataCollection();
					asset.setMetadata(mc);
				}				
				Map<String,PropertyValue> properties = metadataProperties.getProperties();
				
				if(properties!=null){
					
				  for (Map.Entry<String,PropertyValue> entry : properties.entrySet()) {
						String name = entry.getKey();
				    PropertyValue value = entry.getValue();
				    // Every property value is cast to a scalar; a null value, or one whose inner
				    // value is null, yields no text and is skipped.
				    ScalarPropertyValue p = (ScalarPropertyValue) value;
				    String metadataValue = (p != null && p.getValue() != null) ? p.getValue().toString() : null;
				    
				    // Missing values and the text Undefined, in any case, are skipped, so any
				    // earlier value of the matching field stays as it was.
				    if(metadataValue!=null && !metadataValue.equalsIgnoreCase("Undefined")){
				     // Names are matched exactly and case-sensitively. Width and Height are parsed
				     // as numbers; Resolution, Depth, Orientation and Colorspace are stored as
				     // text; any other property is ignored.
				     if(name.equals("Width")){
								extractMetadataValue(metadataValue,MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH,true,mc);
							  
				      }else if(name.equals("Height")){
			
								extractMetadataValue(metadataValue,MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT,true,mc);
								
				      }else if(name.equals("Resolution")){
				       	extractMetadataValue(metadataValue,MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_RESOLUTION,false,mc);
				      	
				      }else if(name.equals("Depth")){
				       	extractMetadataValue(metadataValue,MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_DEPTH,false,mc);
				      	
				      }else if(name.equals("Orientation")){
							extractMetadataValue(metadataValue,MetadataFieldConstants.METADATA_FIELD_ID__ORIENTATION,false,mc);
							
				      }else if(name.equals("Colorspace")){
			         	extractMetadataValue(metadataValue,MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP,false,mc);
				     }
				    }
						
					}
				}
						
		}

		log.trace("<<setFileMetadata()");
	}

	/**
	 * Extracts metadata values from a String with field related to metadata field name
	 *   
	 * @param value, fieldId, isNumeric, mc
	 */
	private void extractMetadataValue(String value,TeamsIdentifier fieldId,boolean isNumeric,MetadataCollection mc) {
		log.trace(">>extractMetadataValue()");
		// The field is looked up by id in the collection and appended if it is absent, so repeated
		// calls for the same id overwrite a single field. The cast assumes any element with that
		// id is a field.
		MetadataField mf = (MetadataField) mc.findElementById(fieldId);
		if(mf == null){
			mf = new MetadataField(fieldId);
			mc.addMetadataElement(mf);
		}
		if(isNumeric){
			// The first run of digits, with an optional fractional part, becomes the value. For
			// example, "1920 pixels" gives 1920.0 and "72.5 dpi" gives 72.5. A sign is not part of
			// the pattern, so "-5" gives 5.0.
			Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
			Matcher matcher = pattern.matcher(value);
		    boolean matchFound = matcher.find();
		    String numericValue = "" ;
		    
		    if (matchFound) {
		    	numericValue = value.substring(matcher.start(), matcher.end());
		    	mf.setValue(Double.valueOf(numericValue));
		    }else{
		   	// Text that contains no digits clears the field instead of keeping its previous value.
		   	mf.setValue(null);
		    }
		}else{
      // Non-numeric values are stored exactly as received.
      mf.setValue(value);
		}
		
		log.trace("<<extractMetadataValue()");
	}
	
	
	/**
	 * Processes the metadata value for all the metadata fields extracted from embedded metadata.
	 * It involves the following actions:
	 * 1. If regex is set, it updates value based on a matching regex pattern
	 * 2. Finding domain value map if it is a domained value and set the value of metadata field with the domain value
	 * 3. Set the correct date format for date fields
	 * 4. Process numeric values
	 * @param metadataCollection
	 * @param embeddedMetadataConfigurations
	 * @param resources
	 * @param fieldValueMap
	 * @throws BaseTeamsException
	 */
	private static void processMetadataValues(MetadataCollection metadataCollection,
			List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations, ServerPluginResources resources, 
			Map<String, Object> fieldValueMap) throws BaseTeamsException {
		log.trace(">>processMetadataValues()");
		log.debug("Getting domain values for domained metadata fields");
		//Get domain values for domained metadata fields.
		Map<TeamsIdentifier, DomainValue[]> domainValueMap = EmbeddedMetadataUtil.getDomainValues(
				metadataCollection.getAllMetadataFields(), resources, fieldValueMap);
		// The map is rebuilt from the REGEX entries on each call; a field without REGEX entries
		// gets null from it.
		Map<String, Map<String, String>> fieldToRegExMap = getFieldToRegExMap(embeddedMetadataConfigurations);
		
		for (MetadataField metadataField : metadataCollection.getAllMetadataFields()) {
			// Only fields that received an extracted value are processed; all other fields in the
			// collection are left untouched.
			if (fieldValueMap.containsKey(metadataField.getId().asString())) {
				// The four steps run in a fixed order, so the domain, date and numeric handling
				// each work on the value left by the step before.
				EmbeddedMetadataUtil.updateMetadataValueWithRegExValue(metadataField, fieldToRegExMap.get(metadataField.getId().asString()));
				EmbeddedMetadataUtil.processDomainedMetadataValue(metadataField, domainValueMap);
				//If metadata value is date then set the correct date format to the value
				EmbeddedMetadataUtil.processDateMetadataValue(metadataField, supportedDateFormats);
				EmbeddedMetadataUtil.processNumericMetadataValue(metadataField);
			}
		}
		log.trace("<<processMetadataValues()");
	}
	
	/**
	 * Retrieves the metadata values extracted from embedded metadata
	 * using the embedded metadata configuration and embedded metadata
	 * @param embeddedMetadataConfigurations
	 * @param embeddedMetadataElements
	 * @return
	 */
	public Map<String,Object> retrieveMetadata(List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations,List<EmbeddedMetadataElement> embeddedMetadataElements) throws BaseTeamsException {
		log.trace(">>retrieveMetadata()");

		// The result maps field id strings to raw tag values; these can be single objects or
		// lists.
		Map<String,Object> fieldValueMap = new HashMap<String,Object>();
		// The lookup has two levels: group name to a map of lowercased tag name to value. Tags
		// without a group sit directly at the top level under their lowercased name, so this map
		// holds both group maps and plain values.
		Map<String,Object> embeddedMetadataMap = new HashMap<String,Object>();
		
		if(embeddedMetadataElements !=null && embeddedMetadataElements.size() > 0){

			for(EmbeddedMetadataElement embeddedMetadata:embeddedMetadataElements){		
				String groupName =embeddedMetadata.getGroupName();
				// A null or empty group name stores the tag at the top level.
				if(groupName!=null &&!"".equals(groupName)){
					Object tagObject = embeddedMetadataMap.get(groupName);
					Map<String,Object> tagDataMap = null; 
					// A group's map is created when the first tag of that group is seen and is
					// reused for later tags of the same group.
					if(tagObject==null){
						tagDataMap = new HashMap<String,Object>();
						embeddedMetadataMap.put(groupName,tagDataMap);
					}else{
						tagDataMap = (Map<String,Object>)tagObject;
					}
					if(embeddedMetadata.isTagValueList()){
						List tagValueList = (List)embeddedMetadata.getTagValue();
						if(tagValueList!=null && tagValueList.size() > 0){
							// Only the first element is checked. A list of maps is treated as
							// rows, and each distinct key becomes its own entry named "tag key" in
							// lowercase, with one value per row. For example, a tag Contact with
							// rows [{Name:A, City:B}, {Name:C}] gives "contact name" = [A, C] and
							// "contact city" = [B, null].
							if (tagValueList.get(0) instanceof Map) {
								List<Map<String, Object>> tagValueMapList = tagValueList;
								List<String> tagValueKeyList = getAllKeys(tagValueMapList);
								for (String tagValueKey : tagValueKeyList) {
									List<Object> tagValues = new ArrayList<Object>();
									for (Map<String, Object> tagValueMap : tagValueMapList) {
										tagValues.add(tagValueMap.get(tagValueKey));
									}
									tagDataMap.put((embeddedMetadata.getTagName()+" "+tagValueKey).toLowerCase(), tagValues);
								}
							} else {
								// A list of plain values is stored as one list; a null or empty
								// list stores nothing for the tag.
								tagDataMap.put(embeddedMetadata.getTagName().toLowerCase(),tagValueList);
							}
						}
					}else{
						// If a tag name repeats within a group, the later value replaces the
						// earlier one.
						tagDataMap.put(embeddedMetadata.getTagName().toLowerCase(),embeddedMetadata.getTagValue());
					}
				}else{
					embeddedMetadataMap.put(embeddedMetadata.getTagName().toLowerCase(),embeddedMetadata.getTagValue());
				}	
			}
		}
		
		if(embeddedMetadataConfigurations!=null && embeddedMetadataConfigurations.size()>0){					
			for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : embeddedMetadataConfigurations) {
				// Only EMBEDDED mapping entries produce values here; REGEX entries are read later
				// by getFieldToRegExMap.
				if(EMBEDDED_MAPPING_TYPE.equalsIgnoreCase(embeddedMetadataConfiguration.getMappingType())){
					String groupName = embeddedMetadataConfiguration.getGroupName();
					String fieldId = embeddedMetadataConfiguration.getFieldId();
					// When the configuration names a group, only that group is searched. The
					// identifier is lowercased to match the keys stored above, while the group
					// name must match exactly.
					if(groupName!=null && !"".equals(groupName)){
						log.debug("Embedded metadata tag["+embeddedMetadataConfiguration.getIdentifier()+"] in group["+ groupName+"] mapped to metadata field["+fieldId + "]");
						Map<String, Object> tagDataMap = (Map<String, Object>)embeddedMetadataMap.get(groupName);
						if(tagDataMap!=null){
							Object value = tagDataMap.get(embeddedMetadataConfiguration.getIdentifier().toLowerCase());
							if(value!=null){
								// Null values are never stored, so a field with no value is absent
								// from the result. If two entries target the same field, the later
								// one wins.
								fieldValueMap.put(fieldId,value);
							}
						}
					}else{
						// Without a group, a top-level tag is tried first; otherwise every group
						// map is searched and the first match ends the search. Because the groups
						// are kept in a HashMap, which group wins when several hold the tag is not
						// fixed.
						Object tagValue = embeddedMetadataMap.get(embeddedMetadataConfiguration.getIdentifier().toLowerCase());
						if(tagValue==null){
							log.debug("Iterating all groups to get tag value for tag["+embeddedMetadataConfiguration.getIdentifier()+"] in case group name is not mentioned in configuration.");
							for (String groupNameKey : embeddedMetadataMap.keySet()) {
								Object tagDataObject = embeddedMetadataMap.get(groupNameKey);
								if (tagDataObject instanceof Map) {
									Map<String, Object> tagDataMap =(Map<String, Object>)tagDataObject;
									if(tagDataMap!=null){
										Object value = tagDataMap.get(embeddedMetadataConfiguration.getIdentifier().toLowerCase());
										if(value!=null){
											fieldValueMap.put(fieldId,value);
											break;
										}
									}
								}
							}
						}else{
							fieldValueMap.put(fieldId,tagValue);
						}
					}
				}
			}	
		}	
		log.trace("<<retrieveMetadata()");
		return fieldValueMap;
	}
	
	/**
	 * Updates metadata values for all the metadata fields  extracted from embedded metadata
	 * @param assetMetadata
	 * @param fieldValueMap
	 */
	@SuppressWarnings("unchecked")
	private void updateMetadataValues(MetadataCollection assetMetadata,Map<String, Object> fieldValueMap) throws BaseTeamsException {
		log.trace(">>updateMetadataValues()");
		// Values are matched to fields by the field id string, the same key that retrieveMetadata
		// uses.
		for(MetadataField metadataField : assetMetadata.getAllMetadataFields()){
			Object metadataFieldValue = fieldValueMap.get(metadataField.getId().asString());
			
			if(metadataField!=null && metadataFieldValue!=null){
				// For tabular fields, each value is appended as a new row at the current row
				// count. Nulls become empty values so that row positions still line up. For
				// example, [A, null, C] on a field with one row fills rows 1, 2 and 3.
				if(metadataField.isTabular()){
					log.debug("Tabular metadata field. Field Id: "+ metadataField.getId().asString());
					MetadataTableField metadataTableField = (MetadataTableField)metadataField;
					if(metadataFieldValue instanceof List){
						List<Object> metaValueList = (List<Object>)metadataFieldValue;
						for (Object metadataValueObject : metaValueList) {
							int rowCount = metadataTableField.getRowCount();
							if(metadataValueObject!=null){
								metadataTableField.setValueAt(rowCount,new MetadataValue(metadataValueObject.toString()));
							}else{
								metadataTableField.setValueAt(rowCount,new MetadataValue());
							}
						}
			        }else{
			        	// A single non-list value is appended as one new row.
			        	int rowCount = metadataTableField.getRowCount();
			        	metadataTableField.setValueAt(rowCount,new MetadataValue(metadataFieldValue.toString()));
			        }
				}else {
					log.debug("Scalar metadata field. Field Id: "+ metadataField.getId().asString());
					//Multiple values are joined with a comma into a single scalar value
					if (metadataFieldValue instanceof List) {
						List<Object> metaValueList = (List<Object>) metadataFieldValue;
						StringBuilder metaValueString = new StringBuilder();
						for (Object metadataValueObject : metaValueList) {
							if(metadataValueObject!=null){
								metaValueString.append(metadataValueObject.toString()+",");
							}
						}
						if (metaValueString.length() > 0){
							// Removes the comma left after the last item.
							metaValueString.deleteCharAt(metaValueString.length() - 1);
						}
						metadataFieldValue = metaValueString.toString();
					}
					metadataField.setValue(metadataFieldValue.toString());
				}
			}
		}
		log.trace("<<updateMetadataValues()");
	}
	
	/**
	 * Retrieves meta data elements of an asset corresponding to embedded
	 * configuration metadata fields
	 * 
	 * @param modelId
	 * @param embedConfigMetadataFieldIds
	 * @param request
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<MetadataElement> retrieveAssetEmbeddedMetadataElements(
			TeamsIdentifier modelId, List<TeamsIdentifier> embedConfigMetadataFieldIds, TaskRequest request,SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetEmbeddedMetadataFields()");
		log.debug("Asset metadata model id: " + modelId);
		// The asset's metadata model is loaded by id; an unsuccessful task result stops the import
		// with the given message key.
		RetrieveModelsTask task = new RetrieveModelsTask(modelId);
		TaskResult result = task.execute(request, session);
		if (!result.isResultSuccessful())
			throw new BaseTeamsException(
					"message.error.transformer.unable-to-retrieve-model",
					"Unable to retrieve model");
		MetadataModelEntity modelEntity = (MetadataModelEntity) result
				.getResultObject();

		MetadataModel metadataModel = modelEntity.getModel();
		MetadataElement[] categoryMetadataElements = metadataModel
				.getMetadataElements();

		List<MetadataElement> metadataElementList = new ArrayList<MetadataElement>();
		// Only elements nested inside top-level categories are collected; top-level elements that
		// are not categories are not searched.
		if (categoryMetadataElements != null) {
			for (MetadataElement metadataElement : categoryMetadataElements) {
				log.debug("Metadata Category Id: "
						+ metadataElement.getId().asString());
				if (metadataElement instanceof MetadataCategory) {
					MetadataCategory metadataCategory = (MetadataCategory) metadataElement;
					metadataElementList.addAll(metadataCategory
							.getMetadataElementList());
				}
			}
		}

		List<MetadataElement> embeddedMetadataElements = new ArrayList<MetadataElement>();

		for (MetadataElement metadataElement : metadataElementList) {
			// A table is rebuilt with the same id, holding only the configured columns. Tables
			// with no configured column are dropped, so the embedded collection never holds an
			// empty table.
			if (metadataElement instanceof MetadataTable) {
				MetadataTable metadataTable = (MetadataTable) metadataElement;
				MetadataTable newMetadataTable = null;
				MetadataTableField[] metadataTableFields = metadataTable.getTableFields();
				for (MetadataTableField metadataTableField : metadataTableFields) {
					// Matching relies on TeamsIdentifier equality between the configured field ids
					// and the model's field ids.
					if (embedConfigMetadataFieldIds.contains(
							metadataTableField.getId())) {
						if (newMetadataTable == null) {
							newMetadataTable = new MetadataTable();
							newMetadataTable.setId(metadataTable.getId());
						}
						newMetadataTable.addMetadataElement(metadataTableField);
					}
				}
				if (newMetadataTable != null && newMetadataTable.containsFields()) {
					log.debug("Clone Metadata Table. Table Id: "
							+ newMetadataTable.getId().asString());
					// Kept elements are added as deep clones from MetadataUtils; these clones are
					// what later receive the extracted values.
					embeddedMetadataElements.add(MetadataUtils
							.createDeepClone(newMetadataTable));
				}
			} else if (metadataElement.isField()) {
				MetadataField metadataField = (MetadataField) metadataElement;
				if (embedConfigMetadataFieldIds.contains(metadataField.getId())) {
					log.debug("Clone Metadata field. Field Id: "
							+ metadataField.getId().asString());
					embeddedMetadataElements.add(MetadataUtils.createDeepClone(metadataElement));
				}
			}
		}
		log.trace("<<retrieveAssetEmbeddedMetadataFields()");
		return embeddedMetadataElements;
	}
	
	/**
	 * Updates asset metadata collection
	 *  
	 * @param asset
	 * @param embeddedMetadataCollection
	 */
	private void updateAssetMetadataCollection(Asset asset,MetadataCollection embeddedMetadataCollection)	{
		log.trace(">>updateAssetMetadataCollection()");
		MetadataCollection assetMetadataCollection = asset.getMetadata();
		
		/*
		 * When importing the new metadata elements found in file will be merged with existing metadata elements of asset to 
		 * ensure the incrementally added elements in file or asset will be preserved during import.
		 */
		if(assetMetadataCollection!=null){
			// Because setMetadata below replaces the asset's collection, anything already on the
			// asset, including the basic file fields set by setFileMetadata, is carried over only
			// through this merge into the embedded collection.
			MetadataUtils.mergeMetadataCollections(embeddedMetadataCollection,assetMetadataCollection, false);
		}
		asset.setMetadata(embeddedMetadataCollection);
		log.trace("<<updateAssetMetadataCollection()");
	}

	/**
	 * Retrieve All Unique Keys
	 *  
	 * @param tagValueMapList
	 * @return
	 */
	private List<String> getAllKeys(List<Map<String, Object>> tagValueMapList)	{
		log.trace(">>getAllKeys()");
		// Retrieve all distinct map keys
		List<String> keysList = new ArrayList<String>();
		// Keys are collected in the order they are first seen, with no duplicates. For example,
		// rows {a, b} and {b, c} give [a, b, c], which sets the entry order used in
		// retrieveMetadata.
		for (Map<String, Object> tagValueMap : tagValueMapList) {
			for(String key:tagValueMap.keySet()){
				if(!keysList.contains(key)){
				  keysList.add(key);
				}
			}
		}
		log.trace("<<getAllKeys()");
		return keysList;
	}
	
	/**
	 * Pads the fields of embedded metadata tables with empty rows so that all fields of a table have the same row count
	 *  
	 * @param metadataCollection
	 */
	private void validateAndAddTableValues(MetadataCollection metadataCollection){
		log.trace(">>validateAndAddTableValues()");
		for (MetadataElement metadataElement : metadataCollection
				.getMetadataElements()) {
			if (metadataElement instanceof MetadataTable) {
				MetadataTable metadataTable = (MetadataTable) metadataElement;
				// The longest column sets the table height; every shorter column is then padded
				// with empty values. For example, columns with 3 and 1 rows leave the second
				// column with empty rows 1 and 2. This is needed because updateMetadataValues
				// appends to each column on its own.
				int totalRowCount = 0;
				for (MetadataTableField metadataTableField : metadataTable
						.getTableFields()) {
					if (totalRowCount < metadataTableField.getRowCount()) {
						totalRowCount = metadataTableField.getRowCount();
					}
				}

				// Only tables directly in the collection are padded; these are where
				// retrieveAssetEmbeddedMetadataElements puts them.
				for (MetadataTableField metadataTableField : metadataTable
						.getTableFields()) {
					int fieldRowCount = metadataTableField.getRowCount();
					while (fieldRowCount < totalRowCount) {
						metadataTableField.setValueAt(fieldRowCount,
								new MetadataValue());
						fieldRowCount++;
					}
				}
			}
		}
		log.trace("<<validateAndAddTableValues()");
	}

	/**
	 * RegEx tag Data conversion

	 * @param embeddedMetadataConfigurations
	 * @return
	 */
	private static Map<String, Map<String, String>> getFieldToRegExMap(
			List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations) {
		log.trace(">>getFieldToRegExMap()");
		// Builds field id to a map of configuration identifier to default value, for the REGEX
		// entries only; if an identifier repeats for one field, the later default value replaces
		// the earlier one.
		Map<String,Map<String,String>> fieldToRegExMap = new HashMap<String,Map<String,String>>();
		for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : embeddedMetadataConfigurations) {
			if(REGEX_MAPPING_TYPE.equalsIgnoreCase(embeddedMetadataConfiguration.getMappingType())){
				String fieldId = embeddedMetadataConfiguration.getFieldId();
				Map<String, String> regExMap = fieldToRegExMap.get(fieldId);
				if(regExMap == null){
					regExMap = new HashMap<String,String>();
					fieldToRegExMap.put(fieldId, regExMap);
				}
				regExMap.put(embeddedMetadataConfiguration.getIdentifier(), embeddedMetadataConfiguration.getDefaultValue());
			}
		}
		log.trace("<<getFieldToRegExMap()");
		return fieldToRegExMap;
	}

	/**
	 * Get the embedded configuration
	 * @param serverPluginResources
	 * @return
	 * @throws BaseTeamsException
	 */
	private static List<EmbeddedMetadataConfiguration> retrieveEmbeddedMetadataConfigurations(ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>retrieveEmbeddedMetadataConfigurations()");
		// The configuration is read with the READ mode, using the plugin's storage context and
		// security session, and the task's result object is returned as it is.
		RetrieveEmbeddedMetadataConfigTask retrieveEmbeddedMetadataConfigTask = new RetrieveEmbeddedMetadataConfigTask("READ");
		TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = retrieveEmbeddedMetadataConfigTask.execute(new TaskRequest(serverPluginResources.getStorageContext()), serverPluginResources.getSecuritySession());
		List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = taskResult.getResultObject();
		log.trace("<<retrieveEmbeddedMetadataConfigurations()");
		return embeddedMetadataConfigurations;
	}
	
	/**
	 * Process transformation response when importing asset
	 * Retrieves the metadata value corresponding to embedded and domain mapping type entries 
	 */
	@Override
	public void processTransformationResponseForImport(String transformationResponse, TransformationJobData transformationJobData,AssetEntity assetEntity, List<TransformerArgument> argList, ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>processTransformationResponseForImport()");
		
		/*The file metadata is derived from the transformation response and set as part of the Asset.getMetadata object
		 *  of the asset importing
		 */ 
		
		setFileMetadata(transformationResponse,assetEntity.getAsset());
		
		//Process embedded metadata
		EmbeddedMetadataService service = EmbeddedMetadataFactory.getInstance()
				.getEmbeddedMetadataService();
		// Embedded tags are processed here only for the default service; a custom service has
		// already extracted them while the request was being prepared.
		if (service instanceof DefaultEmbeddedMetadataService) {
			MetadataCollection embeddedMetadataCollection = new MetadataCollection();
			
			// The configuration and the model's configured elements are loaded again here, because
			// nothing from the preparation step is passed along.
			List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = retrieveEmbeddedMetadataConfigurations(serverPluginResources);
			List<TeamsIdentifier> embedConfigMetadataFieldIds = EmbeddedMetadataUtil
					.getEmbeddedConfigFields(embeddedMetadataConfigurations);
			
			List<MetadataElement> assetEmbeddedMetadataElements = retrieveAssetEmbeddedMetadataElements(
					assetEntity.getAsset().getMetadataModelId(),
					embedConfigMetadataFieldIds, new TaskRequest(
							serverPluginResources.getStorageContext()),
					serverPluginResources.getSecuritySession());
			if (assetEmbeddedMetadataElements != null	&& assetEmbeddedMetadataElements.size() > 0) {
				// If the model has no configured elements, the collection stays empty and
				// updateMetadataValues finds no fields to fill.
				embeddedMetadataCollection.setMetadataElements(assetEmbeddedMetadataElements);
			}
			
			
			DefaultEmbeddedMetadataService defaultEmbeddedMetadataService = (DefaultEmbeddedMetadataService) service;
			
			// Embedded tags are parsed from the same response that setFileMetadata read.
			List<EmbeddedMetadataElement> embeddedMetadataElements = defaultEmbeddedMetadataService.retrieveEmbeddedMetadata(transformationResponse);
			Map<String,Object> fieldValueMap = retrieveMetadata(embeddedMetadataConfigurations,embeddedMetadataElements);
			
			if(fieldValueMap!=null && fieldValueMap.size()>0){
		
				// The raw values must be written first; processing then rewrites them, tables are
				// padded, and only then is the result merged onto the asset.
				updateMetadataValues(embeddedMetadataCollection, fieldValueMap);
				processMetadataValues( embeddedMetadataCollection, embeddedMetadataConfigurations, serverPluginResources, fieldValueMap);
				validateAndAddTableValues(embeddedMetadataCollection);
				updateAssetMetadataCollection(assetEntity.getAsset(), embeddedMetadataCollection);
				
			}else{
				// When no configured tag is found, the asset keeps only the basic file fields set
				// above.
				log.info("There were no Embedded metadata values retrieved as per the specified configuration");
			}
			
		}
		log.trace("<<processTransformationResponseForImport()");	
		
	
	}

	/**
	 * Prepares the TransformationJobRequest to be submitted to DMTS
	 * If embedded metadata fields are configured and the default embedded metadata service is used, a transformation request is prepared
	 * If embedded metadata fields are configured and a custom metadata service is used, the metadata is extracted with it and null is returned
	 * If no embedded metadata fields are configured, a transformation request is prepared only for bitmap assets, else null is returned
	 */
	public TransformationJobRequest prepareImportTransformationRequest(			
			TransformationJobData transformationJobData, Asset asset,
			List<TransformerArgument> argList,ServerPluginResources serverPluginResources)
			throws BaseTeamsException {
		log.trace(">>prepareImportTransformationRequest()");
		
		TransformationJobRequest transformationJobRequest = null;
		// The file is read before the try, so a missing transform content fails without being
		// wrapped.
		File importFile = transformationJobData.getTransformContent().getFile();
		
		
		try {
				
				List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = retrieveEmbeddedMetadataConfigurations(serverPluginResources);
				List<TeamsIdentifier> embedConfigMetadataFieldIds = EmbeddedMetadataUtil.getEmbeddedConfigFields(embeddedMetadataConfigurations);
				List<MetadataElement> assetEmbeddedMetadataElements = retrieveAssetEmbeddedMetadataElements(asset.getMetadataModelId(),embedConfigMetadataFieldIds, new TaskRequest(
												serverPluginResources.getStorageContext()),
												serverPluginResources.getSecuritySession());
				// Embedded extraction applies only when at least one field in the asset's model is
				// configured for it.
				if (assetEmbeddedMetadataElements != null	&& assetEmbeddedMetadataElements.size() > 0) {
					MetadataCollection embeddedMetadataCollection = new MetadataCollection();
					embeddedMetadataCollection.setMetadataElements(assetEmbeddedMetadataElements);
					/*
					 * 1. If the default embedded metadata service is used, a JobRequest is created which is to be submitted to DMTS
					 * 2. Otherwise the configured custom service extracts the metadata directly from the import file
					 */
					
					EmbeddedMetadataService embeddedMetadataService = EmbeddedMetadataFactory.getInstance().getEmbeddedMetadataService();
					
					//Returns the transformation.Request 
					if(embeddedMetadataService instanceof DefaultEmbeddedMetadataService){
						// With the default service, the extraction happens remotely and the
						// response is handled later by processTransformationResponseForImport.
						transformationJobRequest  = prepareMetadataTransformationRequest(transformationJobData);
					}else{
						log.debug("Executing the custom implementation class configured for metadata service");
						// A custom service writes its results onto the asset now, and the request
						// stays null.
						extractMetadataUsingCustomClass(importFile, asset, embeddedMetadataConfigurations, embeddedMetadataCollection, serverPluginResources);
					}
					
				}else{
					log.info("Metadata fields are not configured for embedded metadata extraction..");
					String assetContentType = asset.getContentType();
					
					// Without configured fields, a request is built only for BITMAP content, in
					// any case, so that the basic properties can be read; other assets get null.
					if(asset!=null && StringUtils.isNotBlank(assetContentType) && assetContentType.equalsIgnoreCase("BITMAP")){
						transformationJobRequest =  prepareMetadataTransformationRequest(transformationJobData);
					}
				}
			} catch (Exception e) {
				log.error("An error occured performing embedded metadata transformation: "+e);
				// Every exception, including BaseTeamsException from loading the model or the
				// configuration, is rewrapped as a submit failure with the original as its cause.
				throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_SUBMIT_FAILED,e.getMessage(),e);
			}
			log.trace("<<prepareImportTransformationRequest()");
		return transformationJobRequest;
	}
	
	/*Prepares a properties transformation request for the import file
	 */
	private TransformationJobRequest prepareMetadataTransformationRequest(TransformationJobData transformationJobData){
		// The request has a single PROPERTIES operation. The download path comes from the
		// inherited getFileRelativePathForDMTS, applied to the import file's absolute path.
		TransformationJobRequest transformationJobRequest = new TransformationJobRequest();
		//Populating Base Transformation Params
		BaseTransformationParams params = new BaseTransformationParams();
		params.setType(TransformationType.PROPERTIES.value);
		params.setTag(TransformationTag.PROPERTIES.value);
		TransformationParamsList paramList = new TransformationParamsList();
		paramList.add(params);
		FileData fileData = new FileData();
		fileData.setDownloadUrl(getFileRelativePathForDMTS(transformationJobData.getTransformContent().getFile().getAbsolutePath()));
		fileData.setFilename(transformationJobData.getTransformContent().getFile().getName());
		transformationJobRequest.setOperationParams(paramList);
		transformationJobRequest.setSourceFile(fileData);
		return transformationJobRequest;
		
	}
	
	/**
	 * Runs the configured custom embedded metadata service on the local import file and sends the
	 * tags through the same steps as the response path, writing the result onto the asset at once.
	 */
	private void extractMetadataUsingCustomClass(File importFile,Asset asset,List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations,
			MetadataCollection embeddedMetadataCollection,ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>extractMetadataUsingCustomClass()");
		boolean containsNonAsciiChar = false;
		String originalName = null;
		File asciiNameFile = null;
		String basePath = null;
		// This starts as true so that the cleanup in finally acts only when a non-ASCII name was
		// handled and the rename or copy succeeded.
		boolean fileRenamedOrCopied = true;
		try{
			CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
			// Only the base name is checked; a non-ASCII extension alone does not trigger the
			// temporary name.
			if(!encoder.canEncode(FilenameUtils.getBaseName(importFile.getName()))){
				containsNonAsciiChar = true;
			}
			File inputFile = null;
			if(containsNonAsciiChar){
				//Files with non-ASCII names are given a temporary ASCII name for extraction
				String ext = FilenameUtils.getExtension(importFile.getName());
				originalName = FilenameUtils.getName(importFile.getName());
				basePath = FilenameUtils.getFullPath(importFile.getAbsolutePath());
				
				// The temporary name is ASCII only: the prefix exif, the hash of the original name
				// and the current time in milliseconds, plus the original extension, in the same
				// directory.
				asciiNameFile = new File(basePath,"exif-"+originalName.hashCode()+"-"+System.currentTimeMillis()+"."+ ext);
				fileRenamedOrCopied = FileUtils.renameOrCopyFile(basePath, originalName, asciiNameFile.getName());
				// If the rename or copy fails, inputFile stays null and extraction is skipped with
				// an info log.
				if(fileRenamedOrCopied){
					inputFile = asciiNameFile;
				}
				
			}else{
				inputFile = importFile;
			}
			
			if(inputFile!=null){
				
				log.info("Extracting Embedded metadata from an asset:"+ inputFile.getName());
				EmbeddedMetadataService embeddedMetadataService = EmbeddedMetadataFactory.getInstance().getEmbeddedMetadataService();
				List<EmbeddedMetadataElement> embeddedMetadataElements = embeddedMetadataService.extractMetadata(inputFile);
				// From here the steps match those in processTransformationResponseForImport, in
				// the same order and for the same reasons.
				Map<String,Object> fieldValueMap = retrieveMetadata(embeddedMetadataConfigurations,embeddedMetadataElements);
				if(fieldValueMap!=null && fieldValueMap.size()>0){
					updateMetadataValues(embeddedMetadataCollection, fieldValueMap);
					processMetadataValues(embeddedMetadataCollection, embeddedMetadataConfigurations, serverPluginResources, fieldValueMap);
					validateAndAddTableValues(embeddedMetadataCollection);
					updateAssetMetadataCollection(asset, embeddedMetadataCollection);
				}else{
					log.info("There were no Embedded metadata values retrieved as per the specified configuration");
				}
				
			}else{
				log.info("The import file does not exist to extract embedded metadata");
			}
			log.trace("<<extractMetadataUsingCustomClass()");
		}finally{
			// When the original name still exists, the temporary file is deleted; otherwise the
			// temporary file is renamed back to the original name.
			if(containsNonAsciiChar && fileRenamedOrCopied){
				if(importFile.exists()){
					asciiNameFile.delete();
				}else{
					FileUtils.renameOrCopyFile(basePath, asciiNameFile.getName(), originalName);
				}
			}
		}
	}

	/*
	 * Prepares the import transformation request and submits it to the dmts
	 */
	@Override
  public TransformationJobResponse submitTransformationRequestForImport(TransformationJobData transformationJobData,
          Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources)
          throws BaseTeamsException {
	  // The request can be null, for example for a custom service or a non-bitmap asset without
	  // configured fields; it is still passed to the inherited submit.
	  TransformationJobRequest transformRequest = prepareImportTransformationRequest(transformationJobData, asset, argList, serverPluginResources);
	  // The job is marked as a metadata transformation before it is handed to the inherited
	  // submitTransformationRequest.
	  transformationJobData.setTransformerType(TransformerConstants.TRANSFORMER_TYPE.METADATA);
	  return super.submitTransformationRequest(transformationJobData, transformRequest, asset, argList, serverPluginResources);
	}

	
}

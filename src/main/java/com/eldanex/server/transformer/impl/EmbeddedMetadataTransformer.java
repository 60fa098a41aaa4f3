/*
 * Fills an asset's metadata from tags embedded in its master content file during import.
 * transformAssetForImport loads the embedded-metadata configurations and clones the configured
 * fields and tables from the asset's model into a new collection, which replaces the asset's
 * metadata. It then extracts tags from the file, maps them to field ids in retrieveMetadata,
 * writes them with updateMetadataValues, post-processes them in processMetadataValues and pads
 * table columns to equal length. The date formats read in initialize sit in a static list shared
 * by every instance and used in that post-processing. A file whose base name is not ASCII is first
 * renamed or copied to an ASCII name, and that is undone afterwards.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;
import com.eldanex.embedded.metadata.EmbeddedMetadataService;
import com.eldanex.entity.TeamsIdentifier;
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
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.embedded.metadata.factory.EmbeddedMetadataFactory;
import com.eldanex.server.embedded.metadata.task.RetrieveEmbeddedMetadataConfigTask;
import com.eldanex.server.embedded.metadata.util.EmbeddedMetadataUtil;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Import transformer whose only instance state is the fail-on-error flag; without a prior
 * initialize call the flag stays false and the shared date format list can still be null when
 * handed to date processing.
 */
public class EmbeddedMetadataTransformer extends BaseTransformer implements ImportTransformer {
	private static final Log log = LogFactory.getLog(EmbeddedMetadataTransformer.class);

	/**
	 * Prefix of configuration keys that hold date formats; numbered keys such as DATE_FORMAT0 are
	 * ordered by their number, and other keys with this prefix follow them.
	 */
	private static final String DATE_FORMAT_STR = "DATE_FORMAT";
	/**
	 * Mapping types are compared case-insensitively: REGEX entries feed getFieldToRegExMap,
	 * EMBEDDED entries are resolved against extracted tags in retrieveMetadata, and any other type
	 * is ignored by both.
	 */
	private static final String REGEX_MAPPING_TYPE = "REGEX";
	private static final String EMBEDDED_MAPPING_TYPE = "EMBEDDED";
	
	/**
	 * When true, a BaseTeamsException raised during the transformation is rethrown; when false,
	 * which is also the case if FAIL_ON_ERROR is absent, it is logged and the import goes on.
	 */
	private boolean _failTransformationOnError;
	
	//List of supported date formats
	private static List<String> supportedDateFormats = null;
	
	
	/**
	 * Reads FAIL_ON_ERROR, where "Y" in any case means true and any other value false, and builds
	 * the shared date format list once.
	 */
	@Override
	public void initialize(TransformerInfo ti,
			Map<String, String> configurationAttributesMap) {
		if (configurationAttributesMap.containsKey("FAIL_ON_ERROR")) {
			_failTransformationOnError = "Y".equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));
		}
		
		// The list is static, so only the first initialize call that finds it null and gets a
		// non-empty map fills it; later calls on any instance keep that list.
		if (supportedDateFormats == null) {
			if (configurationAttributesMap != null && !configurationAttributesMap.isEmpty()) {
				supportedDateFormats = new ArrayList<String>();
				List<String> attributeNames = new ArrayList<String>();
				attributeNames.addAll(configurationAttributesMap.keySet());
				// Indexes run from 0 to the map size inclusive, so with 4 attributes only
				// DATE_FORMAT0 to DATE_FORMAT4 are taken here, and a key such as DATE_FORMAT9 is
				// left for the second pass. For {DATE_FORMAT2=b, DATE_FORMAT0=a, DATE_FORMATX=c,
				// FAIL_ON_ERROR=Y} this pass gives [a, b] and the second adds c.
				int attrCnt = configurationAttributesMap.size();
				//Numbered date formats are taken first, in index order.
				for (int index = 0; index <= attrCnt; index++) {
					String attributeName = DATE_FORMAT_STR + index;
					if (configurationAttributesMap.containsKey(attributeName)) {
						// Removing the matched name keeps the second pass from adding the same
						// format twice.
						attributeNames.remove(attributeName);
						String dateFormat = configurationAttributesMap.get(attributeName);
						if (dateFormat != null) {
							supportedDateFormats.add(dateFormat);
						}
					}
				}
				// The second pass adds the remaining keys with the prefix in the key set's
				// iteration order, so their relative order follows the map, not any number in the
				// name.
				if (!attributeNames.isEmpty()) {
					Iterator<String> attribNamesIter = attributeNames.iterator();
					while (attribNamesIter.hasNext()) {
						String attribName = attribNamesIter.next();
						if (attribName.startsWith(DATE_FORMAT_STR)) {
							String dateFormat = configurationAttributesMap.get(attribName);
							if (dateFormat != null) {
								supportedDateFormats.add(dateFormat);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns a successful result unless FAIL_ON_ERROR is set and a BaseTeamsException occurs; the
	 * asset is left untouched when its model holds none of the configured fields.
	 */
	@Override
	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {
		log.trace(">>transformAssetForImport()");
		Asset asset = assetWrapper.getAsset();
		File importFile = asset.getMasterContentInfo().getFile();
		
		// The non-ASCII branch sets these values, and the finally block reads them again to undo
		// the rename or copy.
		boolean containsNonAsciiChar = false;
		String originalName = null, basePath = null;
		File asciiNameFile = null;

		// set to false if copy operations fail
		boolean fileRenamedOrCopied = true;
		try {
			RetrieveEmbeddedMetadataConfigTask retrieveEmbeddedMetadataConfigTask = new RetrieveEmbeddedMetadataConfigTask();
			TaskResult<List<EmbeddedMetadataConfiguration>> taskResult = retrieveEmbeddedMetadataConfigTask.execute(
					new TaskRequest(resources.getStorageContext()), resources.getSecuritySession());
			
			List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = taskResult.getResultObject();
					
			// Only model fields and table columns whose ids are in this list are cloned below.
			List<TeamsIdentifier> embedConfigMetadataFieldIds = EmbeddedMetadataUtil.getEmbeddedConfigFields(embeddedMetadataConfigurations);
			
			// A failed model retrieval throws here and reaches the catch below like any other
			// BaseTeamsException.
			List<MetadataElement> assetEmbeddedMetadataElements = retrieveAssetEmbeddedMetadataElements(asset.getMetadataModelId() , 
					embedConfigMetadataFieldIds, new TaskRequest(resources.getStorageContext()), resources.getSecuritySession());
			if (assetEmbeddedMetadataElements != null && assetEmbeddedMetadataElements.size() > 0) {
				//Create a new instance of MetadataCollection.
				MetadataCollection embeddedMetadataCollection = new MetadataCollection();
				// The cloned fields start without extracted values; installing the collection on
				// the asset before extraction means every later step that reads
				// asset.getMetadata() writes into this collection.
				embeddedMetadataCollection.setMetadataElements(assetEmbeddedMetadataElements);
				
				//Update the asset metadata collection with the empty embedded metadata collection.
				updateAssetMetadataCollection(asset, embeddedMetadataCollection);
				
				EmbeddedMetadataService embeddedMetadataService = EmbeddedMetadataFactory.getInstance().getEmbeddedMetadataService();
				
				// check if the filename can be encoded by US-ASCII encoder
				CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
				// Only the base name is tested, so a non-ASCII extension alone does not lead to a
				// rename.
				if(!encoder.canEncode(FilenameUtils.getBaseName(importFile.getName()))) {
					containsNonAsciiChar = true;
				}
				
				File inputFile = null;
				if(containsNonAsciiChar) {
					// get file extension
					String ext = FilenameUtils.getExtension(importFile.getName());
					originalName = FilenameUtils.getName(importFile.getName());
					basePath = FilenameUtils.getFullPath(importFile.getAbsolutePath());
					
					// rename or copy the import file to an ASCII-only name for extraction
					asciiNameFile = new File(basePath, "exif-" + originalName.hashCode() + "-" + System.currentTimeMillis() + "." + ext);
					// The temporary name is built only from "exif-", the original name's hash
					// code, the current time and the extension, so it is ASCII; with no extension
					// it ends in a dot.
					fileRenamedOrCopied = FileUtils.renameOrCopyFile(basePath, originalName, asciiNameFile.getName());
					
					// If the rename or copy fails, inputFile stays null, extraction is skipped
					// with the log below, and the finally block does no cleanup because
					// fileRenamedOrCopied is false.
					if(fileRenamedOrCopied) {
						inputFile = asciiNameFile;
					}
				}
				else {
					inputFile = importFile;
				}
				
				if (inputFile != null) {
					log.info("Extracting Embedded metadata from an asset:" + inputFile.getName());
					List<EmbeddedMetadataElement> embeddedMetadataElements = embeddedMetadataService.extractMetadata(inputFile);
					// Holds field id to extracted value, which may be a single object or a list.
					Map<String, Object> fieldValueMap = retrieveMetadata(embeddedMetadataConfigurations, embeddedMetadataElements);
					// An empty map, such as when no tag matches an EMBEDDED configuration, leaves
					// the cloned fields without values.
					if (fieldValueMap != null && fieldValueMap.size() > 0) {
						//Update the embedded metadata collection values.
						updateMetadataValues(asset.getMetadata(), fieldValueMap);
						//Process the metadata values (e.g. domain values, regular expression)
						processMetadataValues(asset.getMetadata(), embeddedMetadataConfigurations, resources);
						//Resize the table fields using the table field which has maximum rows.
						validateAndAddTableValues(asset.getMetadata());
					} else {
						log.info("There were no Embedded metadata values retrieved as per the specified configuration");
					}
				} else {
					log.info("The import file does not exist to extract embedded metadata");
				}
			} else {
				log.info("Skipping Embedded metadata extraction due to asset model does not contain embedded metadata fields");
			}
		} catch (BaseTeamsException bte) {
			// Only BaseTeamsException is handled here; other exceptions pass through after the
			// finally block runs.
			if (_failTransformationOnError) {
				throw bte;
			} else {
				log.warn("An error occured performing embedded metadata transformation: " + bte.getDebugMessage());
				LogUtils.logException(bte, null, false);
			}
		} finally {
			// If the file still exists under its original path, only the ASCII-named file is
			// deleted; if it no longer does, the ASCII-named file is renamed or copied back to the
			// original name.
			if(containsNonAsciiChar && fileRenamedOrCopied) {
				if(importFile.exists()) {
					asciiNameFile.delete(); // final attempt to delete if possible
				}
				else {
					FileUtils.renameOrCopyFile(basePath, asciiNameFile.getName(), originalName);
				}
			}
		}
		
		// The result is successful even when extraction was skipped or an error was only logged.
		ImportTransformationResult itr = new ImportTransformationResult(true);
		log.trace("<<transformAssetForImport()");
		return itr;
	}
	
	/**
	 * Process embedded metadata values for the following:
	 * 1. REGEX: Fill values of regular expressions with matching metadata field values
	 * 2. DOMAIN: Fill domained metadata field values if domain value exists in Eldanex DAM System
	 * 3. DATE: Fill date values with processed date value in the format supported by the metadata field
	 * 4. NUMERIC: Process numeric metadata field values
	 */
	private static void processMetadataValues(MetadataCollection metadataCollection, List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations,
			ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>processMetadataValues()");
		log.debug("Getting domain values for domained metadata fields");
		// Domain values are fetched once for all fields before the loop rather than per field.
		Map<TeamsIdentifier, DomainValue[]> domainValueMap = EmbeddedMetadataUtil.getDomainValues(metadataCollection.getAllMetadataFields(), resources);
		
		//Retrieve Field Id to regular expression map where the embedded metadata configuration mapping type is regular expression:
		Map<String, Map<String, String>> fieldToRegExMap = getFieldToRegExMap(embeddedMetadataConfigurations);
		
		// Each field goes through regex, domain, date and numeric processing in that order on the
		// same field object; a field without a REGEX configuration passes a null map.
		for (MetadataField metadataField: metadataCollection.getAllMetadataFields()) {
			//Process regular expressions that were set as value in the embedded metadata configuration.
			EmbeddedMetadataUtil.updateMetadataValueWithRegExValue(metadataField, fieldToRegExMap.get(metadataField.getId().asString()));
			//Process domained metadata field
			EmbeddedMetadataUtil.processDomainedMetadataValue(metadataField, domainValueMap);
			//Process date metadata field
			EmbeddedMetadataUtil.processDateMetadataValue(metadataField, supportedDateFormats);
			//Process numeric metadata field
			EmbeddedMetadataUtil.processNumericMetadataValue(metadataField);
		}
		log.trace("<<processMetadataValues()");
	}

	/**
	 * Resolves each EMBEDDED configuration to a tag value in two passes: first the extracted
	 * elements are indexed by group name and lowercased tag name, then each configuration looks
	 * its identifier up in that index. The result maps field id to value, and a later
	 * configuration with the same field id overwrites an earlier one.
	 */
	public Map<String, Object> retrieveMetadata(List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations ,
			List<EmbeddedMetadataElement> embeddedMetadataElements) throws BaseTeamsException {
		log.trace(">>retrieveMetadata()");
		Map<String, Object> fieldValueMap = new HashMap<String, Object>();
		
		// Holds group name to tag map entries and, for elements without a group, lowercased tag
		// name to value directly at the same level.
		Map<String, Object> embeddedMetadataMap = new HashMap<String, Object>();
		
		if (embeddedMetadataElements != null && embeddedMetadataElements.size() > 0) {
			//Iterate through the list of embedded metadata elements and create a map containing the tags.
			for (EmbeddedMetadataElement embeddedMetadata : embeddedMetadataElements) {
				String groupName = embeddedMetadata.getGroupName();
				// Group names are used as given while tag names are lowercased, so identifiers
				// match tags case-insensitively but group names must match exactly.
				if (groupName != null && !"".equals(groupName)) {
					Object tagObject = embeddedMetadataMap.get(groupName);
					Map<String, Object> tagDataMap = null;
					if (tagObject == null) {
						//If map corresponding to group name does not exist, create a map holding all tags for that group name.
						tagDataMap = new HashMap<String, Object>();
						embeddedMetadataMap.put(groupName, tagDataMap);
					} else {
						tagDataMap = (Map<String, Object>)tagObject;
					}
					if (embeddedMetadata.isTagValueList()) {
						List tagValueList = (List)embeddedMetadata.getTagValue();
						//A null or empty tag value list is not put in the map.
						if (tagValueList != null && tagValueList.size() > 0) {
							// Only the first element decides the shape; a list of maps is split
							// into one column per key, so tag "Contact" with [{name=A, role=X},
							// {name=B}] becomes "contact name" -> [A, B] and "contact role" -> [X,
							// null], which keeps rows aligned.
							if (tagValueList.get(0) instanceof Map) {
								List<Map<String, Object>> tagValueMapList = (List<Map<String, Object>>)tagValueList;
								List<String> tagValueKeyList = getAllKeys(tagValueMapList);
								for (String tagValueKey : tagValueKeyList) {
									List<Object> tagValues = new ArrayList<Object>();
									for (Map<String, Object> tagValueMap : tagValueMapList) {
										tagValues.add(tagValueMap.get(tagValueKey));
									}
									tagDataMap.put((embeddedMetadata.getTagName() + " " + tagValueKey).toLowerCase(), tagValues);
								}
							} else {
								//Tag value contains a list
								tagDataMap.put(embeddedMetadata.getTagName().toLowerCase(), tagValueList);
							}
						}
						
					} else {
						// A later element with the same group and tag name replaces the earlier
						// value.
						tagDataMap.put(embeddedMetadata.getTagName().toLowerCase(), embeddedMetadata.getTagValue());
					}
				} else {
					//If group name does not exist, then directly inject tag and tag value in embedded metadata map.
					embeddedMetadataMap.put(embeddedMetadata.getTagName().toLowerCase(), embeddedMetadata.getTagValue());
				}
			}
		}
		
		if (embeddedMetadataConfigurations != null && embeddedMetadataConfigurations.size() > 0) {
			//Retrieve embedded metadata value corresponding to tag name and tag group mentioned in embedded metadata configuration.
			for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : embeddedMetadataConfigurations) {
				if (EMBEDDED_MAPPING_TYPE.equalsIgnoreCase(embeddedMetadataConfiguration.getMappingType())) {
					String groupName = embeddedMetadataConfiguration.getGroupName();
					String fieldId = embeddedMetadataConfiguration.getFieldId();
					// With a group, the value is stored even when the tag is missing from that
					// group, giving a null entry for the field id; nothing is stored when the
					// group itself was not extracted.
					if (groupName != null && !"".equals(groupName)) {
						log.debug("Embedded metadata tag["+embeddedMetadataConfiguration.getIdentifier()+"] in group["+groupName+"] mapped to metadata field["+fieldId+"]");
						Map<String, Object> tagDataMap = (Map<String, Object>)embeddedMetadataMap.get(groupName);
						if (tagDataMap != null) {
							Object value = tagDataMap.get(embeddedMetadataConfiguration.getIdentifier().toLowerCase());
							fieldValueMap.put(fieldId, value);
						}
					} else {
						// Without a group, a tag extracted without a group is tried first, then
						// each group map in key order until one has a non-null value; entries that
						// are not maps are skipped.
						Object tagValue = embeddedMetadataMap.get(embeddedMetadataConfiguration.getIdentifier().toLowerCase());
						if (tagValue == null) {
							log.debug("Iterating all groups to get tag value for tag["+embeddedMetadataConfiguration.getIdentifier()+
									"] in case group name is not mentioned in configuration.");
							//Iterate through all group ids to find tag value.
							for (String groupNameKey : embeddedMetadataMap.keySet()) {
								Object tagDataObject = embeddedMetadataMap.get(groupNameKey);
								if (tagDataObject instanceof Map) {
									Map<String, Object> tagDataMap = (Map<String, Object>)tagDataObject;
									if (tagDataMap != null) {
										Object value = tagDataMap.get(embeddedMetadataConfiguration.getIdentifier().toLowerCase());
										if (value != null) {
											fieldValueMap.put(fieldId, value);
											break;
										} //else continue looping through the groups as value is not found for the tag of interest.
									}
								}
							}
						} else {
							fieldValueMap.put(fieldId, tagValue);
						}
					}
				}
			}
		}
		log.trace("<<retrieveMetadata()");
		return fieldValueMap;
	}
	
	/**
	 * Writes the mapped values onto the matching fields of the asset's collection; a field whose
	 * id is absent or mapped to null keeps its value.
	 */
	private void updateMetadataValues(MetadataCollection assetMetadata, Map<String, Object> fieldValueMap) throws BaseTeamsException {
		log.trace(">>updateMetadataValues()");
		for (MetadataField metadataField: assetMetadata.getAllMetadataFields() ) {
			Object metadataFieldValue = fieldValueMap.get(metadataField.getId().asString());
			if (metadataField != null && metadataFieldValue != null) {
				// Table columns are appended to: a column receiving [x, null] gets x and then an
				// empty value after its existing rows.
				if (metadataField.isTabular()) {
					log.debug("Tabular metadata field. Field Id: " + metadataField.getId().asString());
					MetadataTableField metadataTableField = (MetadataTableField) metadataField;
					if (metadataFieldValue instanceof List) {
						List<Object> metaValueList = (List<Object>)metadataFieldValue;
						for (Object metadataValueObject: metaValueList) {
							// The row count is read again on each iteration, so each item lands
							// one row after the previous one.
							int rowCount = metadataTableField.getRowCount();
							if (metadataValueObject != null) {
								metadataTableField.setValueAt(rowCount, new MetadataValue(metadataValueObject.toString()));
							} else {
								metadataTableField.setValueAt(rowCount, new MetadataValue());
							}
						}
					} else {
						int rowCount = metadataTableField.getRowCount();
						metadataTableField.setValueAt(rowCount, new MetadataValue(metadataFieldValue.toString()));
					}
				} else {
					log.debug("Scalar metadata field. Field Id: " + metadataField.getId().asString());
					// Lists are joined with commas, skipping nulls: [a, null, b] becomes "a,b",
					// and an empty or all-null list becomes an empty string.
					if (metadataFieldValue instanceof List) {
						List<Object> metaValueList = (List<Object>)metadataFieldValue;
						StringBuilder metaValueString = new StringBuilder();
						for (Object metadataValueObject: metaValueList) {
							if (metadataValueObject != null) {
								metaValueString.append(metadataValueObject.toString()+",");
							}
						}
						// Drops the comma left after the last item.
						if (metaValueString.length() > 0) {
							metaValueString.deleteCharAt(metaValueString.length()-1);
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
	 * Collects the configured fields and table columns from the model; tables keep their id but
	 * hold only configured columns, and every returned element goes through
	 * MetadataUtils.createDeepClone first.
	 */
	private List<MetadataElement> retrieveAssetEmbeddedMetadataElements(TeamsIdentifier modelId, 
			List<TeamsIdentifier> embedConfigMetadataFieldIds, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveAssetEmbeddedMetadataFields()");
		log.debug("Asset metadata model id: " + modelId);
		RetrieveModelsTask task = new RetrieveModelsTask(modelId);
		TaskResult result = task.execute(request, session);
		// A failed retrieval becomes a BaseTeamsException, which transformAssetForImport rethrows
		// or logs according to FAIL_ON_ERROR.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.transformer.unable-to-retrieve-model", "Unable to retrieve model");
		}
		//The metadata model is obtained from the retrieved model entity.
		MetadataModelEntity modelEntity = (MetadataModelEntity) result.getResultObject();
		MetadataModel metadataModel = modelEntity.getModel();
		
		MetadataElement[] categoryMetadataElements = metadataModel.getMetadataElements();
		List<MetadataElement> metadataElementList = new ArrayList<MetadataElement>();
		
		// Only top-level categories are expanded, one level deep; top-level elements that are not
		// categories are not considered.
		if (categoryMetadataElements != null) {
			for (MetadataElement metadataElement : categoryMetadataElements) {
				log.debug("Metadata Category Id: " + metadataElement.getId().asString());
				if (metadataElement instanceof MetadataCategory) {
					MetadataCategory metadataCategory = (MetadataCategory)metadataElement;
					metadataElementList.addAll(metadataCategory.getMetadataElementList());
				}
			}
		}
		
		List<MetadataElement> embeddedMetadataElements = new ArrayList<MetadataElement>();
		for (MetadataElement metadataElement : metadataElementList) {
			if (metadataElement instanceof MetadataTable) {
				MetadataTable metadataTable = (MetadataTable) metadataElement;
				MetadataTable newMetadataTable = null;
				MetadataTableField metadataTableFields [] = metadataTable.getTableFields();
				for (MetadataTableField metadataTableField : metadataTableFields) {
					if (embedConfigMetadataFieldIds.contains(metadataTableField.getId())) {
						// A table is created only once at least one of its columns is configured,
						// and it reuses the model table's id.
						if (newMetadataTable == null) {
							newMetadataTable = new MetadataTable();
							newMetadataTable.setId(metadataTable.getId());
						}
						newMetadataTable.addMetadataElement(metadataTableField);
					}
				}
				if (newMetadataTable != null && newMetadataTable.containsFields()) {
					log.debug("Clone Metadata Table. Table Id: " + newMetadataTable.getId().asString());
					//Clone both the table and its contained fields.
					embeddedMetadataElements.add(MetadataUtils.createDeepClone(newMetadataTable));
				}
			} else if (metadataElement.isField()) {
				MetadataField metadataField = (MetadataField) metadataElement;
				if (embedConfigMetadataFieldIds.contains(metadataField.getId())) {
					log.debug("Clone Metadata field. Field Id: " + metadataField.getId().asString());
					embeddedMetadataElements.add(MetadataUtils.createDeepClone(metadataElement));
				}
			}
		}
		log.trace("<<retrieveAssetEmbeddedMetadataFields()");
		return embeddedMetadataElements;
	}

	/**
	 * Merges the asset's existing collection with the new one through
	 * MetadataUtils.mergeMetadataCollections with false as the flag, then makes the new collection
	 * the asset's metadata; with no existing collection the new one is used as is.
	 */
	private void updateAssetMetadataCollection(Asset asset, MetadataCollection embeddedMetadataCollection) {
		log.trace(">>updateAssetMetadataCollection()");
		
		MetadataCollection assetMetadataCollection = asset.getMetadata();
		if (assetMetadataCollection != null) {
			MetadataUtils.mergeMetadataCollections(embeddedMetadataCollection, assetMetadataCollection, false);
		}
		asset.setMetadata(embeddedMetadataCollection);
		
		log.trace("<<updateAssetMetadataCollection()");
	}
	
	/**
	 * Builds the union of keys across all maps in first-seen order, so column order follows the
	 * first row that has each key; duplicates are found by a linear list scan.
	 */
	private List<String> getAllKeys(List<Map<String, Object>> tagValueMapList) {
		log.trace(">>getAllKeys()");
		List<String> keysList = new ArrayList<String>();
		for (Map<String, Object> tagValueMap : tagValueMapList) {
			for (String key : tagValueMap.keySet()) {
				if (!keysList.contains(key)) {
					keysList.add(key);
				}
			}
		}
		log.trace("<<getAllKeys()");
		return keysList;
	}
	
	/**
	 * For each table, pad the shorter columns with empty values up to the row count of its longest column.
	 */
	private void validateAndAddTableValues(MetadataCollection metadataCollection) {
		log.trace(">>validateAndAddTableValues()");
		// Only tables at the top level of the collection are padded.
		for (MetadataElement metadataElement : metadataCollection.getMetadataElements()) {
			if (metadataElement instanceof MetadataTable) {
				MetadataTable metadataTable = (MetadataTable) metadataElement;
				//find max # of rows in the table
				int totalRowCount = 0;
				// Finds the longest column in the table.
				for(MetadataTableField metadataTableField : metadataTable.getTableFields()) {
					if(totalRowCount < metadataTableField.getRowCount()) {
						totalRowCount = metadataTableField.getRowCount();
					}
				}
				//resize all table columns if needed
				for (MetadataTableField metadataTableField : metadataTable.getTableFields()) {
					int fieldRowCount = metadataTableField.getRowCount();
					// For columns with 3 and 1 rows, the first is left alone and the second gets
					// two empty values, filling positions from its old row count up to 3.
					while(fieldRowCount < totalRowCount) {
						metadataTableField.setValueAt(fieldRowCount, new MetadataValue());
						fieldRowCount++;
					}
				}
			}
		}
		log.trace("<<validateAndAddTableValues()");
	}
	
	/**
	 * Retrieve Field Id to regular expression map for the field whose embedded metadata configuration mapping type is regular expression.
	 */
	private static Map<String, Map<String, String>> getFieldToRegExMap(List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations) {
		log.trace(">>getFieldToRegExMap()");
		Map<String, Map<String, String>> fieldToRegExMap = new HashMap<String, Map<String, String>>();
		for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : embeddedMetadataConfigurations) {
			if (REGEX_MAPPING_TYPE.equalsIgnoreCase(embeddedMetadataConfiguration.getMappingType())) {
				String fieldId = embeddedMetadataConfiguration.getFieldId();
				// Several REGEX configurations for one field collect in one map keyed by
				// identifier, with the default value as the value; a repeated identifier keeps the
				// last default value.
				Map<String, String> regExMap = fieldToRegExMap.get(fieldId);
				if (regExMap == null) {
					regExMap = new HashMap<String, String>();
					fieldToRegExMap.put(fieldId, regExMap);
				}
				regExMap.put(embeddedMetadataConfiguration.getIdentifier(), embeddedMetadataConfiguration.getDefaultValue());
			}
		}
		log.trace("<<getFieldToRegExMap()");
		return fieldToRegExMap;
	}
}

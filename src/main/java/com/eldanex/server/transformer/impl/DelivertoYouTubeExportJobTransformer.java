/*
 * Builds an XML file named by propertiesFile in an export job's working directory, giving a
 * YouTube title and description for each exported file name, then reports every file in that
 * directory as the job's output. transformJobContent finds a title and description for each asset
 * in three tiers: per-model metadata field ids, then global field ids, then configured defaults.
 * It records each file name with its title and description in three parallel instance lists.
 * processAssetWrapper adds the asset's master and transformed file names under the same values,
 * skipping names already recorded for that asset id. createXmlfile then writes the lists as ASSET
 * elements, and it relies on path having been set by transformJobContent first.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DelivertoYouTubeExportJobTransformer implements ExportJobTransformer {

	private static final Log log = LogFactory.getLog(DelivertoYouTubeExportJobTransformer.class);	
	/**
	 * Set only by initialize and false on a new instance; it decides whether createXmlfile throws
	 * or only logs when writing the XML fails.
	 */
	private boolean _failTransformationOnError;
	private File file ;
	/**
	 * Absolute working directory of the current job; createXmlfile writes its output here, so
	 * transformJobContent must set it before calling that method.
	 */
	private String path;
	/**
	 * assetDesc, assetTitle and assetNamesList are kept in step: every add appends to all three,
	 * so index i in each list describes one ASSET element.
	 */
	private List<String> assetDesc = new ArrayList<String>();
	private List<String> assetTitle = new ArrayList<String>();
	private List<String> assetNamesList = new ArrayList<String>();
	/**
	 * Replaced with a fresh successful result once the XML is written; createXmlfile marks it
	 * failed just before throwing.
	 */
	public ExportJobTransformationResult transformResult = new ExportJobTransformationResult(
			true);
	private static final String propertiesFile = "YoutubeAssetProperties.xml";
	/**
	 * defaultTitle and defaultDescription are the last fallbacks, read once per instance, with
	 * "Sample Title" and "Sample Description" used when the settings are absent.
	 */
	private String defaultTitle = SystemSettingTaskHelper.getStringSystemSetting("YOUTUBE",
			"CONFIG", "DEFAULT_YOUTUBE_ASSETS_TITLE", "Sample Title");
	private String defaultDescription = SystemSettingTaskHelper.getStringSystemSetting("YOUTUBE",
			"CONFIG", "DEFAULT_YOUTUBE_ASSETS_DESCRIPTION", "Sample Description");
	/**
	 * Comma-separated metadata field ids tried for every asset after the model-specific ids; when
	 * the setting is absent the split below yields null and the search goes straight to the
	 * default.
	 */
	private String defaultFieldTitle = SystemSettingTaskHelper.getSystemSetting("YOUTUBE",
			"CONFIG", "DEFAULT_FIELD_ID_YOUTUBE_ASSETS_TITLE");
	private String defaultFieldDescription = SystemSettingTaskHelper.getSystemSetting("YOUTUBE",
			"CONFIG", "DEFAULT_FIELD_ID_YOUTUBE_ASSETS_DESCRIPTION");
	/**
	 * Pipe-separated entries, each a model id, a colon, then comma-separated field ids; the same
	 * format is used for the description setting below.
	 */
	private String defaultModelFieldTitle = SystemSettingTaskHelper.getSystemSetting("YOUTUBE",
			"CONFIG", "DEFAULT_MODEL_FIELD_ID_YOUTUBE_ASSETS_TITLE");
	private String defaultModelFieldDescription = SystemSettingTaskHelper.getSystemSetting("YOUTUBE",
			"CONFIG", "DEFAULT_MODEL_FIELD_ID_YOUTUBE_ASSETS_DESCRIPTION");
	
	/*
	 * @see
	 * com.eldanex.transformer.ExportJobTransformer#initialize(com.eldanex.transformer
	 * .TransformerInfo, java.util.Map)
	 */
	@Override
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {
		// Only FAIL_ON_ERROR is read: "Y" in any case turns failing on error on, any other value
		// turns it off, and an absent key leaves the field unchanged.
		if (configurationAttributesMap.containsKey("FAIL_ON_ERROR")) {
			_failTransformationOnError = "Y"
					.equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));
		}
	}


	@Override
	public ExportJobTransformationResult transformJobContent(
			List<File> transformedFiles, List<TransformerAssetWrapper> assetList,
			File exportXmlFile, File workingDir, List<TransformerArgument> argList,
			ExportList exportList, ServerPluginResources resources)
			throws BaseTeamsException {
		log.trace(">>DelivertoYouTubeExportJobTransformer()");		
		// Set first because createXmlfile writes into this directory.
		path = workingDir.getAbsolutePath();
		file = new File(path, propertiesFile);
		
		// StringUtils.split returns null for a null setting and drops empty tokens, so "F1,,F2"
		// gives F1 and F2.
		String[] titleFieldIds = StringUtils.split(defaultFieldTitle, ',');
		String[] descFieldIds = StringUtils.split(defaultFieldDescription, ',');
		// A setting "M1:F1,F2|M2:F3" splits into "M1:F1,F2" and "M2:F3"; the loops below map M1 to
		// "F1,F2" and M2 to "F3", and those values are split on commas per asset.
		String[] modelTitleFieldIdsList = StringUtils.split(defaultModelFieldTitle, '|');
		String[] modelDescFieldIdsList = StringUtils.split(defaultModelFieldDescription, '|');
		String[] modelTitleFieldId = null;
		String[] modelDescFieldId = null;
		// For each asset id, the extension-less file names that already have an ASSET entry; a
		// second wrapper with the same id goes only through processAssetWrapper.
		Map<String,List<String>> assetIdToFileListMap = new HashMap<String,List<String>>();
		// For each asset id, a two-element String array holding the title and then the
		// description, decided by the first wrapper seen for that id.
		Map<String,Object> assetIdToAssetDataMap = new HashMap<String,Object>();
		
		Map<String,String>  modeltoFieldidsDescMap = new HashMap<String,String>();
		Map<String,String>  modeltoFieldidsTitleMap = new HashMap<String,String>();
		
		// filling maps with modelid as key and field ids as value
		if(modelTitleFieldIdsList != null)
		{
			for(String modelTitleFieldIds : modelTitleFieldIdsList)
			{
				// The part before the colon is the key and the part after it the field id list; a
				// later entry with the same model id overwrites the earlier one.
				modelTitleFieldId = modelTitleFieldIds.split(":");
				if(modelTitleFieldId!=null){
					modeltoFieldidsTitleMap.put(StringUtils.trim(modelTitleFieldId[0]),StringUtils.trim(modelTitleFieldId[1]));
				}
			}
		}
		if(modelDescFieldIdsList != null)
		{
			for(String modelDescFieldIds : modelDescFieldIdsList)
			{
				modelDescFieldId = modelDescFieldIds.split(":");
				if(modelDescFieldId!=null){
					modeltoFieldidsDescMap.put(StringUtils.trim(modelDescFieldId[0]),StringUtils.trim(modelDescFieldId[1]));
				}
			}
		}

		for(TransformerAssetWrapper asset : assetList)
		{
			
			String title = null;
			String desc = null;
			String modeld = asset.getAsset().getMetadataModelId().toString();
			String assetId = asset.getAsset().getAssetId().asString();
			MetadataCollection metadataCollection =  asset.getAsset().getMetadata();
			
			// A repeated asset id reuses the title and description stored for its first wrapper,
			// so its metadata is not searched again.
			if(assetIdToFileListMap.get(assetId) != null)
			{
				processAssetWrapper(assetIdToAssetDataMap,assetIdToFileListMap, asset);
				continue;
			}
			
			String[] titleMldFields;
			// Model-specific description fields are tried in the listed order, and only when the
			// asset's metadata model id has an entry in the map.
			if(modeltoFieldidsDescMap.size()!=0 && modeltoFieldidsDescMap.containsKey(modeld))
			{
				String[] descMldFields = modeltoFieldidsDescMap.get(modeld).split(",");
				if(descMldFields != null)
				{						  
					for (String descMldField : descMldFields) {
						MetadataElement descElement = metadataCollection.findElementById(new TeamsIdentifier(StringUtils.trim(descMldField)));
						if(descElement != null )
						{
								// A plain field ends this search as soon as it is found, even when
								// its string value is null; a null then falls through to the
								// global field list.
								if (descElement instanceof MetadataField)
								{
										MetadataValue descValue = ((MetadataField) descElement).getValue();
										desc = descValue.getStringValue();
										if (desc != null) {
											log.debug("Description for asset " + asset.getAsset().getAssetId()
													+ " is " + desc
													+ ". Picked up from model having Model Id:" + modeld + " Field Id :"+ descMldField);
										}
										break;
								}
								else if (descElement instanceof MetadataTable)
								{
								   // For a table, the first table field whose first value is not
								   // null gives desc, and the search ends there.
								   MetadataTable metadataTable = (MetadataTable)descElement;
						           MetadataTableField[] metadataTableFieldList = metadataTable.getTableFields();
						           for (MetadataTableField metadataTableField : metadataTableFieldList) {
						                MetadataValue[] values = metadataTableField.getValues();
						                // only the first value of each table field is looked at
						                if (values.length > 0) {
						                     MetadataValue metadataValue = values[0];
						                     if (metadataValue.getValue() != null) 
						                     {
						                          desc = metadataValue.getStringValue();
						                          if (desc == null) {
						                                   continue;
						                          }
						                     }				 
						                     if (desc != null) {
													log.debug("Description for asset " + asset.getAsset().getAssetId()
															+ " is " + desc
															+ ". Picked up from model having Model Id:" + modeld + " Field Id :"+ descMldField);
													break;
		
						                     }
						                }
						           }
						           if (desc != null) {
						                break;
						           }
								}
						}
					}
				}
			}
			
			// Same search as for the description, over the title field ids mapped to this model.
			if(modeltoFieldidsTitleMap.size()!=0 && modeltoFieldidsTitleMap.containsKey(modeld))
			{
				titleMldFields = modeltoFieldidsTitleMap.get(modeld).split(",");
				if(titleMldFields != null)
				{

					for (String titleMldField : titleMldFields) {
						MetadataElement titleElement = metadataCollection.findElementById(new TeamsIdentifier(StringUtils.trim(titleMldField)));
						if(titleElement != null )
						{
							if (titleElement instanceof MetadataField)
							{
								MetadataValue titleValue = ((MetadataField) titleElement).getValue();
								title = titleValue.getStringValue();
								if (title != null) {
									log.debug("Title for asset " + asset.getAsset().getAssetId() + " is "
													+ title
													+ ". Picked up from model having Model Id:" + modeld + " Field Id :"+ titleMldField);
								}
								// Stops at the first plain field found, whether or not title is
								// null.
								break;

							}
							else if (titleElement instanceof MetadataTable)
							{
								   MetadataTable metadataTable = (MetadataTable)titleElement;
								   MetadataTableField[] metadataTableFieldList = metadataTable.getTableFields();
								   for (MetadataTableField metadataTableField : metadataTableFieldList) {
								        MetadataValue[] values = metadataTableField.getValues();
								        // only the first value of each table field is looked at
								        if (values.length > 0) {
								             MetadataValue metadataValue = values[0];
								             if (metadataValue.getValue() != null) 
								             {
								            	  title = metadataValue.getStringValue();
								                  if (title == null) {
								                           continue;
								                  }
								             }				 
								             if (title != null) {
												log.debug("Title for asset " + asset.getAsset().getAssetId() + " is "
														+ title
														+ ". Picked up from model having Model Id:" + modeld + " Field Id :"+ titleMldField);
												break;

								             }
								        }
								   }							
								   if (title != null) {
								        break;
								   }
							}
						}
					}
				}
			}
			
			// Global field ids are tried only when the model tier gave no description; unlike that
			// tier, a plain field whose string value is null does not stop the search, so the next
			// id is tried.
			if(null == desc)
			{
				if(descFieldIds != null)
				{
					for (String descFieldId : descFieldIds) {
						MetadataElement descElement = metadataCollection.findElementById(new TeamsIdentifier(StringUtils.trim(descFieldId)));
						if(descElement != null )
						{
							if (descElement instanceof MetadataField)
							{
								MetadataValue descValue = ((MetadataField) descElement).getValue();
								if(descValue.getStringValue() != null )
								{
									desc = descValue.getStringValue();
									log.debug("Description for asset " + asset.getAsset().getAssetId() + " is "
											+ desc
											+ ". Picked up from field having Field Id :"+ descFieldId);
									break;
								}
							}
							else if (descElement instanceof MetadataTable)
							{
								   MetadataTable metadataTable = (MetadataTable)descElement;
								   MetadataTableField[] metadataTableFieldList = metadataTable.getTableFields();
								   for (MetadataTableField metadataTableField : metadataTableFieldList) {
								        MetadataValue[] values = metadataTableField.getValues();
								        // only the first value of each table field is looked at
								        if (values.length > 0) {
								             MetadataValue metadataValue = values[0];
								             if (metadataValue.getValue() != null) 
								             {
								                  desc = metadataValue.getStringValue();
								                  if (desc == null) {
								                           continue;
								                  }
								             }				 
								             if (desc != null) {
												log.debug("Description for asset " + asset.getAsset().getAssetId() + " is "
														+ desc
														+ ". Picked up from field having Field Id :"+ descFieldId);
												break;
								             }
								        }
								   }
								   if (desc != null) {
								        break;
								   }
							}
						}
					}
				}
				else
				{
					// With no global field list configured, the default is used at once.
					log.debug("Criteria doesnot match. So description for asset " + asset.getAsset().getAssetId() 
							+ " will be the default value : " + defaultDescription);
					desc = defaultDescription;
				}
			}
			
			// Same global fallback for the title.
			if(null == title){
				if(titleFieldIds != null)
				{
					for (String titleFieldId : titleFieldIds) {
						MetadataElement titleElement = metadataCollection.findElementById(new TeamsIdentifier(StringUtils.trim(titleFieldId)));
						if(titleElement != null )
						{
							if (titleElement instanceof MetadataField)
							{
								MetadataValue titleValue = ((MetadataField) titleElement).getValue();
								if(titleValue.getStringValue() != null )
								{
									title = titleValue.getStringValue();
									log.debug("Title for asset " + asset.getAsset().getAssetId() + " is "
											+ title
											+ ". Picked up from field having Field Id :"+ titleFieldId);
									break;
								}
							}
							else if (titleElement instanceof MetadataTable)
							{
								   MetadataTable metadataTable = (MetadataTable)titleElement;
								   MetadataTableField[] metadataTableFieldList = metadataTable.getTableFields();
								   for (MetadataTableField metadataTableField : metadataTableFieldList) {
								        MetadataValue[] values = metadataTableField.getValues();
								        // only the first value of each table field is looked at
								        if (values.length > 0) {
								             MetadataValue metadataValue = values[0];
								             if (metadataValue.getValue() != null) 
								             {
								                  title = metadataValue.getStringValue();
								                  if (title == null) {
								                           continue;
								                  }
								             }				 
								             if (title != null) {
												log.debug("Title for asset " + asset.getAsset().getAssetId() + " is "
														+ title
														+ ". Picked up from field having Field Id :"+ titleFieldId);
												break;
								             }
								        }
								   }
								   if (title != null) {
								        break;
								   }
							}
						}
					}
				}
				else
				{
					log.debug("Criteria doesnot match. So title for asset " + asset.getAsset().getAssetId() 
							+ " will be the default value : " + defaultTitle);
					title = defaultTitle;
				}
			}
			
			// Reached when a global field list exists but none of its ids yielded a value.
			if(null == desc){
					log.debug("Criteria doesnot match. So description for asset " + asset.getAsset().getAssetId() 
							+ " will be the default value : " + defaultDescription);
					desc = defaultDescription;
			}
			
			if(null == title){
					log.debug("Criteria doesnot match. So title for asset " + asset.getAsset().getAssetId() 
							+ " will be the default value : " + defaultTitle);
					title = defaultTitle;
			}
			
			String assetName = null;
			// Clips, and assets without a working-area master file, are named by the asset name;
			// other assets use the working-area master file's name.
			if("CLIP".equals(asset.getAsset().getContentSubType()) || asset.getOriginalWorkingAreaMasterFile()==null){
				assetName = asset.getAsset().getName();
			} else {
				assetName = asset.getOriginalWorkingAreaMasterFile().getName();
			}		
			// Text after the last dot is dropped, so "Launch.mp4" becomes "Launch" and "v1.2
			// notes" becomes "v1". No dot, or only a dot at index 0, leaves the value as is, so
			// ".intro" is kept.
			title = StringUtils.isNotBlank(title) && (title.lastIndexOf(".") > 0)? title.substring(0,title.lastIndexOf(".")): title;
			assetName = StringUtils.isNotBlank(assetName) && (assetName.lastIndexOf(".") > 0)? assetName.substring(0,assetName.lastIndexOf(".")): assetName;
			assetNamesList.add(assetName);	
			assetTitle.add(title);
			assetDesc.add(desc);
			
			// The same array is stored for later wrappers of this id, and processAssetWrapper may
			// rewrite its title in place.
			String assetData[] = new String[] { title, desc };
			assetIdToAssetDataMap.put(assetId, assetData);
			List<String> filesProcessed = assetIdToFileListMap.get(assetId);
			if(filesProcessed==null){
				filesProcessed = new ArrayList<String>();
				assetIdToFileListMap.put(assetId, filesProcessed);
			}	
			// Recording assetName first lets processAssetWrapper skip it when the master or
			// transformed name is the same.
			filesProcessed.add(assetName);
			processAssetWrapper(assetIdToAssetDataMap,assetIdToFileListMap, asset);
		}
		
		
		// Written once, after every asset has added its entries to the three lists.
		createXmlfile(assetNamesList,assetTitle,assetDesc);
		boolean success=true;
		transformResult = new ExportJobTransformationResult(success);
		List<File> ourTransformedFiles = new ArrayList<File>();
		// The result lists every entry in the working directory, which includes the XML file just
		// written.
		File[] lisoffiles = workingDir.listFiles(); 
		for(int i=0;i<lisoffiles.length;i++){
			ourTransformedFiles.add(lisoffiles[i]);
		}
		transformResult.setTransformedFiles(ourTransformedFiles);
		log.trace("<<DelivertoYouTubeExportJobTransformer()");
		return transformResult;
	}
	
	/**
	 * Adds ASSET entries for the working-area master file name and the transformed master file
	 * name, each falling back to the asset name, when the extension-less name is not yet in the
	 * asset's processed list. Both maps must already hold the asset id, which transformJobContent
	 * ensures before each call. Example: with "Promo" recorded, master "Promo.mov" and transformed
	 * "Promo_720.mp4", only "Promo_720" is added, under the stored title and description.
	 */
	private void processAssetWrapper(Map<String,Object> assetIdToAssetDataMap,Map<String,List<String>> assetIdToFileListMap,
		TransformerAssetWrapper asset){
		String assetId = asset.getAsset().getAssetId().asString();
		String[] assetData = (String[])assetIdToAssetDataMap.get(assetId);
		List<String> filesProcessedForAsset = assetIdToFileListMap.get(assetId);
		String masterAsset =null;
		if(asset.getOriginalWorkingAreaMasterFile()==null){
			masterAsset = asset.getAsset().getName();
		} else {
			masterAsset = asset.getOriginalWorkingAreaMasterFile().getName();
		}
		String transformedAsset=null;
		if(asset.getMasterFile()==null){
			transformedAsset = asset.getAsset().getName();
		} else {
			transformedAsset = asset.getMasterFile().getName();
		}
		
		masterAsset = StringUtils.isNotBlank(masterAsset) && (masterAsset.lastIndexOf(".") > 0)? masterAsset.substring(0,masterAsset.lastIndexOf(".")): masterAsset;
		transformedAsset = StringUtils.isNotBlank(transformedAsset) && (transformedAsset.lastIndexOf(".") > 0)? transformedAsset.substring(0,transformedAsset.lastIndexOf(".")): transformedAsset;
		boolean isMasterProcessed = false;
		boolean isTranformedAssetProcessed = false;		
		// The scan stops once both names have been seen; one name can match both.
		for(String name : filesProcessedForAsset){
			if(name.equals(masterAsset)){
				isMasterProcessed = true;
			}
			if(name.equals(transformedAsset)){
				isTranformedAssetProcessed = true;
			}
			if(isMasterProcessed&&isTranformedAssetProcessed)break;
		}
		
		// Strips the text after the last dot again and writes it back into the stored array, so
		// the result stays in the map; a title "a.b.mp4" stored as "a.b" on the first pass becomes
		// "a" here.
		assetData[0] = StringUtils.isNotBlank(assetData[0]) && (assetData[0].lastIndexOf(".") > 0)? assetData[0].substring(0,assetData[0].lastIndexOf(".")): assetData[0];
		// Each missing name gets its own ASSET entry with the same title and description, master
		// first.
		if(!isMasterProcessed){			
			filesProcessedForAsset.add(masterAsset);
			assetNamesList.add(masterAsset);
			assetTitle.add(assetData[0]);
			assetDesc.add(assetData[1]);	
		}
		if(!isTranformedAssetProcessed){
			filesProcessedForAsset.add(transformedAsset);
			assetNamesList.add(transformedAsset);
			assetTitle.add(assetData[0]);			
			assetDesc.add(assetData[1]);
		}
	}

	/**
	 * Writes one ASSET element per index of the three lists, each with an ASSET_NAME attribute and
	 * TITLE and DESCRIPTION children, as indented XML under path. The name list's size drives the
	 * loop, so the other two lists must be at least as long. When FAIL_ON_ERROR was "Y", any
	 * failure marks transformResult failed and is thrown as BaseTeamsException; otherwise it is
	 * only logged and the job goes on.
	 */
	public void createXmlfile(List<String> assetsList,List<String> assetTitle,List<String> assetDescription) throws BaseTeamsException{
		log.trace(">>DelivertoYouTubeExportJobTransformer()->createXmlfile()"+propertiesFile);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();

			Element rootElement = doc.createElement("ASSETS");
			doc.appendChild(rootElement);
			for (int i=0; i<assetsList.size(); i++) {
				rootElement.appendChild(getAsset(doc, assetsList.get(i), assetTitle.get(i),assetDescription.get(i)));
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);

			// The transformer overwrites any existing file of this name in the working directory.
			StreamResult file = new StreamResult(new File(path,propertiesFile));
			transformer.transform(source, file);
			log.trace("<<DelivertoYouTubeExportJobTransformer()->createXmlfile()");
		} 
		catch(Exception e) {
			if(_failTransformationOnError){
				log.error("Error occured while writing asset properties to " + propertiesFile + " " + e.getMessage());
				transformResult.setTransformationSuccessful(false);
				transformResult.setTransformationErrorMessageKey("message.error.create-youtube-properties-file.failed");
				throw new BaseTeamsException("Error in creating " + propertiesFile + " ", e.getMessage(), e);
			}
			else{
				log.error("Error occured while writing asset properties to " + propertiesFile);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one ASSET element: name becomes the ASSET_NAME attribute, and title and desc become
	 * TITLE and DESCRIPTION text children in that order.
	 */
	private static Node getAsset(Document doc, String name,String title,String desc) {
		Element asset = doc.createElement("ASSET");
		asset.setAttribute("ASSET_NAME", name);
		asset.appendChild(getAssetElements(doc, asset,"TITLE",title));
		asset.appendChild(getAssetElements(doc, asset,"DESCRIPTION",desc));
		return asset;
	}

	/**
	 * Returns a new element with the given tag holding value as its only text node; the caller
	 * appends it.
	 */
	private static Node getAssetElements(Document doc, Element element, String name, String value) {
		Element node = doc.createElement(name);
		node.appendChild(doc.createTextNode(value));
		return node;
	}

}

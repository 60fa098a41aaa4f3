/*
 * Writes the metadata of export assets as a UTF-8 CSV file in Excel format, one row per distinct
 * asset id, unless the output mode is CONTENT only. The header always starts with "Asset Name" and
 * "Asset ID", followed by either the explicitly requested fields or every field found on the
 * assets' metadata, as chosen by the export request. loadMetadataFieldsWithPromptsToExport fills a
 * list of field ids and a list of header prompts in step, and each row is built by looking up
 * values in that same id order. When both content and metadata are exported with the folder
 * hierarchy preserved, five content path columns are inserted after the id column in both header
 * and rows. Their values are merged from every export asset sharing an asset id through a grouping
 * map.
 */
package com.eldanex.server.export.util;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.MetadataModelEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the metadata of the exported assets to a csv file.
 */
public class AssetCsvWriter
{
    private static final Log log = LogFactory.getLog(AssetCsvWriter.class);
    private static final String EMPTY_STRING = "";
    /**
     * Joins the several values of a tabular field, and the values of the path sets, into one cell.
     */
    private static final String SEPERATOR_STRING = "|"; // used in case there are multiple metadataValues

    /**
     * Asset id and asset name always lead the column list, so both field-loading modes skip them
     * to avoid a second column for either.
     */
    private static final TeamsIdentifier ASSET_ID = new TeamsIdentifier("ELDANEX.FIELD.ASSET ID");
    private static final TeamsIdentifier ASSET_NAME = new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME");
    /**
     * Labels of the path columns, inserted at header positions 2 to 6 only when content paths are
     * added.
     */
    private static final String MASTER_CONTENT_PATH = "Master Content Path";
    private static final String PREVIEW_CONTENT_PATH = "Preview Content Path";
    private static final String THUMBNAIL_CONTENT_PATH = "Thumbnail Content Path";
    private static final String SUPPORTING_CONTENT_PATH = "Supporting Content Path List";
    private static final String TRANSFORMED_CONTENT_PATH = "Transformed Content Path List";
    
    
    

	/**
	 * Returns without creating the file when the asset list is null or empty. Any exception
	 * inside, including a BaseTeamsException from field loading, is rethrown wrapped in a new
	 * BaseTeamsException. The printer is closed in the finally block, which also closes the
	 * buffered writer beneath it.
	 */
	public static void writeAssetCsvForExport(ExportRequest exportRequest, List<ExportAsset> exportAssetList,
			File csvFile, String comment, ExportConstants.EXPORT_OUTPUT_MODE outputMode, TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>WriteAssetCsvForExport");
		
		CSVPrinter printer=null;
		Appendable csvWriter=null;
		try
		{
			// CONTENT-only exports carry no metadata, so no CSV is written and only the else
			// branch's debug line runs.
			if(!(outputMode.equals(ExportConstants.EXPORT_OUTPUT_MODE.CONTENT))){
			// add the defaults to the list
			List<TeamsIdentifier> metadataFieldsToExport = new ArrayList<TeamsIdentifier>();
			// Ids and prompts are parallel lists: index i of the ids gives the value under header
			// i, until path labels are inserted into the prompts only.
			metadataFieldsToExport.add(ASSET_NAME);
			metadataFieldsToExport.add(ASSET_ID);
			
			List<String> metadataFieldPrompts=new ArrayList<String>();
			Map<String,List<ExportAsset>> asseIdToExportAssetMap=null;
			
			metadataFieldPrompts.add("Asset Name");
			metadataFieldPrompts.add("Asset ID");
			
			// The file is opened only once at least one asset exists, so an empty export leaves no
			// empty CSV behind.
			if (exportAssetList != null && !exportAssetList.isEmpty())
			{				
				if (log.isInfoEnabled())
				{
					log.info("Writing CSV File [" + csvFile.getAbsolutePath() + "] starting ...");
				}
				// The encoding is set explicitly rather than taken from the platform default.
				// CSVFormat.EXCEL separates with commas, ends records with CRLF and quotes values
				// as needed.
				csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
				printer = new CSVPrinter(csvWriter, CSVFormat.EXCEL);				
			}
			else
				return;
			
			// Loading all the metadata fields and their prompts to be exported to csv
			loadMetadataFieldsWithPromptsToExport(exportRequest,exportAssetList,metadataFieldsToExport,metadataFieldPrompts,request);			
			
		    boolean addPath=false;
		    // Paths are added only when both content and metadata are exported and the request
		    // preserves the folder hierarchy.
		    addPath=outputMode.equals(ExportConstants.EXPORT_OUTPUT_MODE.BOTH)&&exportRequest.isPreserveFolderHierarchy();
		    if(addPath){
		    	// Inserting after the two default prompts shifts the field prompts right by five.
		    	// For example, the header becomes Asset Name, Asset ID, the five path labels, then
		    	// the field prompts.
		    	metadataFieldPrompts.add(2,MASTER_CONTENT_PATH);
		    	metadataFieldPrompts.add(3,PREVIEW_CONTENT_PATH);
		    	metadataFieldPrompts.add(4,THUMBNAIL_CONTENT_PATH);
		    	metadataFieldPrompts.add(5,SUPPORTING_CONTENT_PATH);
		    	metadataFieldPrompts.add(6,TRANSFORMED_CONTENT_PATH);
		    	
		    	// Built from the whole list, so all export entries for one asset id can feed that
		    	// asset's single row.
		    	asseIdToExportAssetMap=new HashMap<String,List<ExportAsset>>();
		    	buildAssetIdToExportAssetMap(asseIdToExportAssetMap,exportAssetList);		    	
		    }
			
		    // Print the descriptions or field prompts
			printer.printRecord(metadataFieldPrompts);
			printer.flush();
			
			Set<String> processedAssetIds=new HashSet<String>();
			for (ExportAsset asset : exportAssetList)
			{
				String assetId=asset.getAssetId().asString();
				log.trace("Exporting asset metadata as csv for the asset:"+assetId);
				String assetName=asset.getAsset().getName();				
				// Set.add returns false for an id already seen, so each asset gets one row, built
				// from its first entry's metadata.
				boolean shouldProcess = processedAssetIds.add(assetId);
				if(!shouldProcess)
				{
					continue;
				}
				Map<String, String> fieldIdToValueMap=new HashMap<String,String>(); 
				MetadataCollection assetMetadata=asset.getAsset().getMetadata();
				if(assetMetadata!=null)
				{
					// Every field of the asset goes into the map by id string. Fields not chosen
					// for export are just never looked up.
					MetadataField[] assetFields=assetMetadata.getAllMetadataFields();
					MetadataValue value=null;
					for(MetadataField field:assetFields)
					{
						String stringValue =EMPTY_STRING;						
						if(field.isTabular())
						{
							// Each cell is followed by the separator and a null cell becomes
							// empty. For example, cells "a", null, "b" build "a||b|".
							StringBuffer tabularValue=new StringBuffer(EMPTY_STRING);
							MetadataValue[] tableValues=assetMetadata.getValuesForTabularField(field.getId());
							
							if(tableValues!=null)
							{
								for(MetadataValue v:tableValues)
								{
									String fieldValue =EMPTY_STRING;
									if(v!=null)
										fieldValue=v.getStringValue();
									tabularValue.append(fieldValue).append(SEPERATOR_STRING);
								}
							}
							
							log.trace("Tabular value for the field '"+field.getId().asString()+"' is:"+stringValue.toString());
							// The buffer is empty only when the table has no values, so the
							// trailing separator is cut whenever a cell was appended. For example,
							// "a||b|" becomes "a||b", and a null table gives "".
							stringValue=StringUtils.isNotBlank(tabularValue.toString())?
									tabularValue.substring(0, tabularValue.length()-1):stringValue;
						}
						else
						{	
							value = assetMetadata.getValueForField(field.getId());
							stringValue=value!=null?value.getStringValue():stringValue;							
						}
						fieldIdToValueMap.put(field.getId().asString(), stringValue);
					}
				
				}
				
				
				List<String> csvAssetMetadata=new ArrayList<String>();
				for(TeamsIdentifier id:metadataFieldsToExport)
				{
					// A field the asset lacks yields an empty cell, keeping the row aligned with
					// the header.
					String csvValue=fieldIdToValueMap.get(id.asString());
					csvValue=csvValue==null?EMPTY_STRING:csvValue;
					
					// Blank or missing id and name metadata fall back to the asset's own id and
					// name, so these two columns are filled whenever the asset supplies them.
					if(id.equalsId(ASSET_ID)&&StringUtils.isBlank(csvValue))
					{
						csvValue=assetId;						
					}
						
					if(id.equalsId(ASSET_NAME)&&StringUtils.isBlank(csvValue))
					{
						csvValue=assetName;						
					}
					csvAssetMetadata.add(csvValue);
				}
				
				// Paths from every export entry with this id are merged. Single-value paths keep
				// the first non-blank one, and supporting and transformed paths are deduplicated
				// in sets.
				if(addPath){
					
					StringBuilder masterContentPath=new StringBuilder(EMPTY_STRING);
					StringBuilder previewContentPath=new StringBuilder(EMPTY_STRING);
					StringBuilder thumbnailContentPath=new StringBuilder(EMPTY_STRING);
					Set<String> supportingContentPaths=new HashSet<String>();
					Set<String> transformedContentPaths=new HashSet<String>();
					
					// The map was built from the same list, so this lookup finds at least this
					// asset's own entry.
					List<ExportAsset> assets=asseIdToExportAssetMap.get(asset.getAssetId().asString());
					for(ExportAsset expAsset:assets){
						retrieveExportAssetContentPaths(expAsset,masterContentPath,previewContentPath,thumbnailContentPath,supportingContentPaths,transformedContentPaths);
					}
					// The same indexes as the header insertion, so each path lands under its label
					// after the two default columns.
					csvAssetMetadata.add(2,masterContentPath.toString());
					csvAssetMetadata.add(3,previewContentPath.toString());
					csvAssetMetadata.add(4,thumbnailContentPath.toString());
					csvAssetMetadata.add(5,getStringValueFromUniqueCollection(supportingContentPaths));
					csvAssetMetadata.add(6,getStringValueFromUniqueCollection(transformedContentPaths));					
				}				
				// The printer quotes values containing commas, quotes or line breaks, so joined or
				// free-text values stay in one cell.
				printer.printRecord(csvAssetMetadata);
				printer.flush();
			}

			if (log.isInfoEnabled())
			{
				log.info("Writing CSV File [" + csvFile.getAbsolutePath()
						+ "] complete.");
			}
			} else {
				log.debug("CSV export descriptor will not be written as CONTENT only export is performed..");
			}	
		}
		catch (Exception e)
		{
			// IO failures, storage lookup failures and runtime errors all surface with this same
			// message, keeping the cause.
			throw new BaseTeamsException("Exporting metadata to csv failed",
					"IOException writing csv file.", e);
		}
		finally{
			// A failed close is only logged, so it neither replaces an exception already thrown
			// nor fails a finished write.
			if(printer!=null)
				try
			{
					printer.close();
			} catch (IOException e)
			{
					log.warn("Unable to close the csv printer");
			}
		}
		
		log.trace("<<<WriteAssetXmlForExport");
	}
	
	
	/**
	 * Groups export entries by asset id string, keeping list order within each group, so every
	 * stored list has at least one entry. A null or empty input leaves the map unchanged.
	 */
	private static void buildAssetIdToExportAssetMap(
			Map<String, List<ExportAsset>> asseIdToExportAssetMap,
			List<ExportAsset> exportAssetList)
	{
		if(exportAssetList!=null&&!exportAssetList.isEmpty()){
			for(ExportAsset asset:exportAssetList){
				List<ExportAsset> exportAssets=asseIdToExportAssetMap.get(asset.getAssetId().asString());
				if(exportAssets==null){
					exportAssets=new ArrayList<ExportAsset>();
					asseIdToExportAssetMap.put(asset.getAssetId().asString(),exportAssets);
				}
				exportAssets.add(asset);
			}
		}
		
	}


    /**
     * Joins values with the separator, a blank or null value giving an empty segment. HashSet
     * order is unspecified, so the order inside the cell can vary: {"a","b"} gives "a|b" or "b|a".
     * The separator is present exactly when the set is non-empty, so only then is the trailing one
     * removed, and an empty set gives "".
     */
    private static String getStringValueFromUniqueCollection(Set<String> valueList)
    {
        StringBuilder stringValue=new StringBuilder(EMPTY_STRING);    
        String valueString=null;
    	for(String value:valueList)
        {
            if(StringUtils.isNotBlank(value))
                stringValue.append(value);
            else
            	stringValue.append(EMPTY_STRING);
            stringValue.append(SEPERATOR_STRING);
        }
    	valueString=stringValue.toString();
    	return  valueString. indexOf(SEPERATOR_STRING)!=-1?valueString.substring(0, valueString.length()-1):valueString;
    }   
	
	/**
	 * Appends field ids and their header prompts to the caller's lists in step, after the two
	 * default entries. With model metadata off, only the requested field ids are used, in the
	 * order the storage returns their entities. With it on, the union of all fields on the
	 * distinct assets is used, in first-seen order. Duplicate prompts are made distinct by a
	 * numeric suffix in the first mode and by a model-name prefix in the second.
	 */
	private static void loadMetadataFieldsWithPromptsToExport(ExportRequest exportRequest,
			List<ExportAsset> assetList, List<TeamsIdentifier> metadataFieldsToExport,
			List<String> csvPrompts,TaskRequest request)
			throws BaseTeamsException
	{
		List<TeamsIdentifier> fieldList = new ArrayList<TeamsIdentifier>();
		List<String> metadataFieldPrompts=new ArrayList<String>();
		
		// A false load-model flag selects the explicit field list. A null or empty list adds no
		// columns beyond the defaults and any paths.
		if (!exportRequest.getAssetDataLoadRequest().getMetadataRequest().getLoadModelMetadata())
		{
			log.debug("Exporting specific list of metadata fields supplied to csv..");			
			
			//only export the fieldIds specified
			TeamsIdentifier[] fieldIds = exportRequest.getAssetDataLoadRequest().getMetadataRequest().getFieldIds();
			
			Set<String> uniqueFieldIds=new HashSet<String>();
			
			if (fieldIds != null && fieldIds.length > 0)
			{										
				Map<String,Integer> uniqueFieldPromts=new HashMap<String,Integer>();								
				MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(
						request.getStorageContext(), fieldIds);

				for (MetadataFieldEntity entity : fieldEntities)
				{							
					TeamsIdentifier fieldId=entity.getMetadataField().getId();					
					// Set.add runs before the id checks, so asset id and name are recorded too but
					// never given a column.
					boolean isUnique = uniqueFieldIds.add(fieldId.asString());
					if (!fieldId.equalsId(ASSET_ID)&&!fieldId.equalsId(ASSET_NAME)&& isUnique)
					{							
						fieldList.add(fieldId);
						String fieldPrompt = entity.getMetadataField().getPrompt();
						
						// a repeated prompt gets a numeric suffix to keep the csv headers unique
						if (uniqueFieldPromts.containsKey(fieldPrompt))
                        {
                            log.trace("Duplicate prompt found in the list of metadata fields. Appending unique number to field prompt for:"
                                    +fieldId.asString());
                            int nextIndex = uniqueFieldPromts.get(fieldPrompt);
                            uniqueFieldPromts.put(fieldPrompt, ++nextIndex);
                            fieldPrompt = fieldPrompt+"_"+String.valueOf(nextIndex);
                            log.trace("Unique prompt generated:"+fieldPrompt);
                            // Registering the generated prompt means a later field whose own
                            // prompt is "Title_2" becomes "Title_2_2" rather than repeating a
                            // header.
                            uniqueFieldPromts.put(fieldPrompt, 1);
                        }
						else
						{							
						    uniqueFieldPromts.put(fieldPrompt, 1);							
						}						
						
						metadataFieldPrompts.add(fieldPrompt);
						
					}
				}
			}
		}
		else
		{
			log.debug("Exporting asset metadata by model to csv..");
			Set<String> fieldIds=new HashSet<String>();
			// Assets repeated in the list are scanned once, matching the one-row-per-id rule of
			// the writer loop.
			Set<String> processedAssetIds=new HashSet<String>();
			Set<String> fieldPrompts=new HashSet<String>();
			
			
			for (ExportAsset asset : assetList)
			{
				String assetId=asset.getAssetId().asString();
				TeamsIdentifier modelId=asset.getAsset().getMetadataModelId();
				boolean shouldProcess = processedAssetIds.add(assetId);
				if(shouldProcess && asset.getAsset().getMetadata()!=null)
				{
					MetadataField[] assetFields = asset.getAsset()
							.getMetadata().getAllMetadataFields();					
					for (MetadataField field : assetFields)
					{
						// fieldIds.add keeps one column per field id, placed where the id is first
						// met across assets.
						if (!field.getId().equalsId(ASSET_ID)&&!field.getId().equalsId(ASSET_NAME)&&fieldIds.add(field.getId().asString()))
						{
							fieldList.add(field.getId());							
							String fieldPrompt= field.getPrompt();							
							
							// Only a later field whose prompt was already used is prefixed, with
							// the model name of the asset where it was found. For example, a
							// second "Title" becomes "<model name>_Title" while the first stays
							// "Title".
							if(!fieldPrompts.add(fieldPrompt))
							{
								log.trace("Duplicate prompt found in the list of metadata fields to export. Prefixing model name to field prompt for:"
										+field.getId().asString());
								// A storage lookup is made for each collision, using the current
								// asset's model id.
								MetadataModelEntity modelEntity=MetadataEntityStorageManager.getInstance().retrieveMetadataModelEntityById(request.getStorageContext(), modelId);
								fieldPrompt=modelEntity.getModel().getName()+"_"+fieldPrompt;
								log.trace("Unique prompt generated:"+fieldPrompt);								
							}							
							metadataFieldPrompts.add(fieldPrompt);							
						}
					}
				}
			}
		}
		
		if(fieldList!=null)
		{
			// Ids and prompts are appended together so their indexes stay matched for the
			// row-building loop.
			metadataFieldsToExport.addAll(fieldList);
			csvPrompts.addAll(metadataFieldPrompts);
		}
	} 

    /**
     * Collects the content paths of an export asset for the csv.
     */
    private static void retrieveExportAssetContentPaths(ExportAsset exportAsset,StringBuilder masterContentPath,StringBuilder previewContentPath,
            StringBuilder thumbnailContentPath,Set<String> supportingContentPaths,Set<String> transformedContentPaths)
    {
        // The writer calls this once per export entry of an asset, and the builders and sets
        // accumulate across those calls.
        log.trace(">>retrieveExportAssetContentPaths");
        if (log.isDebugEnabled())
        {
            log.debug("Asset Id is [" + exportAsset.getAsset().getAssetId() + " ].");
        }
        // When both infos are null, nothing is added for this entry.
        AssetContentInfo assetContentInfo = exportAsset.getAsset().getAssetContentInfo();
        RenditionContentInfo renditionContentInfo = exportAsset.getAsset().getRenditionContent();
        if (assetContentInfo != null || renditionContentInfo != null)
        {
            if (assetContentInfo != null)
            {
                ContentInfo masterContentInfo = assetContentInfo.getMasterContent();
                ContentInfo[] supportingContent = assetContentInfo.getSupportingContent();
                // Supporting and transformed paths are collected only when master content exists.
                if (masterContentInfo != null)
                {

                    boolean includeMasterFile = true;
                    boolean includeSupportingFiles = true;

                    //load the export element of the asset
                    ExportElement exportElement = exportAsset.getExportElement();

                    // Without an AssetExportElement, both the master and the supporting files are
                    // included.
                    if (exportElement != null && exportElement instanceof AssetExportElement)
                    {
                        // The master path is dropped for a transformed asset when the original is
                        // not to be kept, or when its content subtype is CLIP, compared ignoring
                        // case.
                        AssetExportElement assetExportElement = (AssetExportElement) exportElement;
                        // check to see if user has turned off the ability to include the original
                        if ((assetExportElement.isIncludeOriginalContentIfTransformed() == false && exportAsset.isTransformed()) ||
                        // do not include any clips that are transformed either!
                                (exportAsset.isTransformed() && "CLIP".equalsIgnoreCase(exportAsset.getAsset().getContentSubType())))
                        {
                            includeMasterFile = false;
                        }

                        // Supporting files are excluded only when all subfiles are off and no id
                        // list is given. A non-null list, even an empty one, keeps every
                        // supporting path, since its entries are not checked here.
                        if (assetExportElement.isIncludeAllSubfiles() == false && assetExportElement.getSubfilesContentIdsToExport() == null)
                        {
                            includeSupportingFiles = false;
                        }
                    }

                    if (includeMasterFile)
                    {
                        // The blank check lets the first entry with a master path win, while a
                        // later entry can still fill it if earlier ones were excluded.
                        if(StringUtils.isBlank(masterContentPath.toString())){
                            masterContentPath.append(masterContentInfo.getContentPath());
                        }
                        // The resource fork is only logged and has no column.
                        if (renditionContentInfo != null)
                        {
                            // log the resource fork content, if any
                            ContentInfo macResourceContent = renditionContentInfo.getMacResourceContent();
                            if (macResourceContent != null && log.isDebugEnabled())
                            {
                                log.debug("Resource Fork Attribute content id [" + macResourceContent.getId() + "].");
                            }
                        }

                    }

                    if (supportingContent != null)
                    {
                        for (int i = 0; i < supportingContent.length; i++)
                        {
                            ContentInfo supportingContentInfo = supportingContent[i];

                            // Content of kind TRANSFORMED, matched ignoring case, goes to the
                            // transformed column even when supporting files are excluded.
                            if ("TRANSFORMED".equalsIgnoreCase(supportingContentInfo.getContentKind()))
                            {
                                transformedContentPaths.add(supportingContentInfo.getContentPath());
                            }
                            else if (includeSupportingFiles)
                            {
                                supportingContentPaths.add(supportingContentInfo.getContentPath());
                            }
                        }

                    }
                }
            }

            if (renditionContentInfo != null)
            {
                // Handle renditions
                boolean includePreview = true;
                boolean includeThumbnail = true;
                //load the export element of the asset
                ExportElement exportElement = exportAsset.getExportElement();

                // With no AssetExportElement, preview and thumbnail both default to included.
                if (exportElement != null && exportElement instanceof AssetExportElement)
                {
                    AssetExportElement assetExportElement = (AssetExportElement) exportElement;

                    if (assetExportElement.isIncludePreview() == false)
                    {
                        includePreview = false;
                    }

                    if (assetExportElement.isIncludeThumbnail() == false)
                    {
                        includeThumbnail = false;
                    }

                }

                // The preview column falls back from PDF preview to preview to thumbnail, skipping
                // any that is null or of kind "MASTER", matched case-sensitively. For example, no
                // PDF preview and a preview of kind MASTER put the thumbnail path in the preview
                // column.
                if (includePreview)
                {
                    ContentInfo pdfPreviewContent = renditionContentInfo.getPdfPreviewContent();
                    if (pdfPreviewContent != null && !"MASTER".equals(pdfPreviewContent.getContentKind()))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Pdf Preview content id [" + pdfPreviewContent.getId() + "].");
                        }
                        if(StringUtils.isBlank(previewContentPath.toString())){
                            previewContentPath.append(pdfPreviewContent.getContentPath());
                        }
                    }
                    else
                    {
                        ContentInfo previewContent = renditionContentInfo.getPreviewContent();
                        if (previewContent != null && !"MASTER".equals(previewContent.getContentKind()))
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug("Preview content id [" + previewContent.getId() + "].");
                            }
                            if(StringUtils.isBlank(previewContentPath.toString())){
                                previewContentPath.append(previewContent.getContentPath());
                            }
                        }
                        else
                        {
                            ContentInfo thumbnailContent = renditionContentInfo.getThumbnailContent();
                            if (thumbnailContent != null && !"MASTER".equals(thumbnailContent.getContentKind()))
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Thumbnail content id [" + thumbnailContent.getId() + "].");
                                }
                                if(StringUtils.isBlank(previewContentPath.toString())){
                                    previewContentPath.append(thumbnailContent.getContentPath());
                                }
                            }
                        }
                    }
                }

                // The thumbnail column is filled on its own, so in the fallback case it can hold
                // the same path as the preview column.
                if (includeThumbnail)
                {
                    ContentInfo thumbnailContent = renditionContentInfo.getThumbnailContent();
                    if (thumbnailContent != null && !"MASTER".equals(thumbnailContent.getContentKind()))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Thumbnail content id [" + thumbnailContent.getId() + "].");
                        }
                        if(StringUtils.isBlank(thumbnailContentPath.toString())){
                            thumbnailContentPath.append(thumbnailContent.getContentPath());
                        }
                    }
                }
            }
        }
        log.trace("<<retrieveExportAssetContentPaths");
	
    }

}

/*
 * Turns a selection of assets into a started export process and reports how many assets were and
 * were not included. executeTask resolves the selection to identifiers, rejects it above the bulk
 * limit, loads the assets, and turns each exportable one into one or more export elements, using
 * the per-content-type transformer mappings or, when a type has no mapping, the content flags of
 * the export request. It then picks a delivery template, fills the process context either directly
 * or through the template's file-handling template, and launches the export process with that
 * context. Execution also modifies the export request it was given.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.bpm.InstantiateProcessResult;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.context.ContextConstants;
import com.eldanex.bpm.context.ExportJobProcessContext;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ContentTypeTransformerMap;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportJob;
import com.eldanex.export.ExportJobBuilder;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.StartExportProcessResponse;
import com.eldanex.export.services.ExportServices;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.bpm.task.InitiateExportProcessTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.ApplyExportJobTemplateTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.transformer.TransformerArguments;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportSelectionContextTask extends TeamsTask<StartExportProcessResponse> {


	private static final Log log = LogFactory.getLog(ExportSelectionContextTask.class);
	/**
	 * Read once when the class is initialized, so a later change to the preference does not affect
	 * a loaded class; it falls back to 1000 when the preference is unset.
	 */
	private static final int BULK_OPERATION_LIMIT = Preferences.getIntPreference(
													"COMMON", 
													"CLIENT", 
													"BULK_OPERATIONS_ASSET_LIMIT",
													1000);
	
	private SelectionContext _selectionContext;
	private List<ContentTypeTransformerMap> _contentTypeToTransformerArgMap;
	private ExportRequest _exportRequest;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the selection and the request are required; the transformer mapping list may be
		// null, and getTransformerforContentType then finds no mapping for any asset.
		super.assertParameterNotNull("selectionContext", _selectionContext);
		super.assertParameterNotNull("exportRequest", _exportRequest);
	}
		

	/**
	 * Constructor.
	 * 
	 * @param selectionContext {@link SelectionContext} instance.
	 * @param exportRequest {@link ExportRequest} instance.
	 */
	public ExportSelectionContextTask(SelectionContext selectionContext, 
										List<ContentTypeTransformerMap> contentTypeToTransformerArgMap,
										ExportRequest exportRequest) {
		
		_selectionContext = selectionContext;
		_contentTypeToTransformerArgMap = contentTypeToTransformerArgMap;
		_exportRequest = exportRequest;
	}
	
	/**
	 * Method to perform export.
	 * 
	 * @param request {@link TaskRequest} instance.
	 * @param session {@link SecuritySession} instance.
	 * 
	 * @return {@link TaskResult} instance
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected TaskResult<StartExportProcessResponse> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.debug(">>ExportSelectionContextTask");
		
		SelectionContextTask selectionContext = new SelectionContextTask(_selectionContext);
		// The selection task's result is cast to a list of identifiers; its size drives the
		// bulk-limit check below.
		List<TeamsIdentifier> teamsIds = (List<TeamsIdentifier>) selectionContext.execute(request, session).getResultObject();
		
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

		for (TeamsIdentifier teamsId : teamsIds)
		{
			// Each identifier is converted through its string form, one asset id per selected
			// entry.
			assetIds.add(new AssetIdentifier(teamsId.asString()));
		}
		
		// The check runs before any asset is loaded, so an oversized selection costs no retrieval.
		// With the default limit, 1001 selected ids throw here and exactly 1000 proceed.
		if(assetIds.size() > BULK_OPERATION_LIMIT)
		{
			BaseTeamsException e = new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED, 
					"The number of assets to be exported " + assetIds.size() +
					" exceeded the bulk operation limit of " + BULK_OPERATION_LIMIT);
			
			throw e;
		}
		
		
		List<AssetIdentifier> exportableAssetIds = new ArrayList<AssetIdentifier>();
		
		RetrieveAssetsTask assetsTask = new RetrieveAssetsTask(assetIds);
		// The loop below tolerates null entries in this array and counts them as unexportable.
		AssetEntity[] assetEntities = (AssetEntity[]) assetsTask.execute(request, session).getResultObject();
		
		List<ExportElement> exportableAssets = new ArrayList<ExportElement>();
		
		int unexportableAssetCount = 0;
		//if one or more of the assets can not be exported then add it to unexportableAssetCount instead of adding to exportList
		for (AssetEntity asset : assetEntities) 
		{
			//do not export deleted assets or assets without export permission
			if(asset != null && asset.getAsset() != null && !asset.getAsset().isDeleted() && !asset.getAsset().isSelectDeleted() && asset.getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ExportPermission"))
			{
				// A matching mapping decides the element options; without one the export request's
				// content flags are used instead.
				ContentTypeTransformerMap contentTypeTransformers = getTransformerforContentType(asset.getContentType());
				
				if(contentTypeTransformers != null)
				{
					List<TransformerArguments> transformerArgs = contentTypeTransformers.getTransArguments();
					
					// check if the content type to transformer mapping has any transformer specified. 
					if(transformerArgs != null && transformerArgs.size() > 0)
					{
						// Each transformer argument yields its own element for the same asset, so
						// an asset with three mapped transformers is exported three times, once
						// per transformer.
						for (TransformerArguments arg : transformerArgs) 
						{
							AssetExportElement exportElement = new AssetExportElement(asset.getAsset().getAssetId());
							
							if(contentTypeTransformers.isIncludeOriginal())
							{
								exportElement.setIncludeOriginalContentIfTransformed(true);
							}
							
							if(contentTypeTransformers.isIncludeSubFiles())
							{
								exportElement.setIncludeAllSubfiles(true);
							}					
							exportElement.setExportTransformer(arg);
			
							exportableAssets.add(exportElement);
						}
					}
					//no transformer mapped for the content type
					else
					{
						AssetExportElement exportElement = new AssetExportElement(asset.getAsset().getAssetId());
						if(contentTypeTransformers.isIncludeOriginal())
						{
							exportElement.setIncludeOriginalContentIfTransformed(true);
						}
						
						if(contentTypeTransformers.isIncludeSubFiles())
						{
							exportElement.setIncludeAllSubfiles(true);
						}	
						exportableAssets.add(exportElement);
						
					}
				}
				// content type to transformer mapping is not found for this content type
				else
				{
					//create assetExportElement using the options that were provided in the ExportRequest
					exportableAssets.add(createAssetExportElementUsingExportRequest(asset));
				}
				
				
				// The id is added once per asset, however many elements it produced. Example: two
				// exportable assets, the first mapped to three transformers and the second
				// unmapped, give four elements but two ids, and the response reports 2.
				exportableAssetIds.add(asset.getAsset().getAssetId());
			}
			else
			{
				// Counts null entries, assets that are deleted or select-deleted, and assets whose
				// access descriptor lacks the export permission.
				unexportableAssetCount++;
			}
		}
		
		ExportList exportList = new ExportList(null, false, "Creating Export Job", "Creating Export Job");
		exportList.setElementList(exportableAssets);
		
		ExportJobProcessContext exportJobProcessContext = (ExportJobProcessContext) ProcessContextFactory.getInstance().createContext(ContextConstants.EXPORT_PROCESS_CONTEXT, session);

		
		//AssetDataLoadRequest used to load asset and metadata information
		//This is needed in case the exportRequest doesn't have this object
		AssetDataLoadRequest assetDataLoadRequest = _exportRequest.getAssetDataLoadRequest()!= null ?  _exportRequest.getAssetDataLoadRequest() : new AssetDataLoadRequest();
		// Metadata and model metadata loading are switched on even when the caller supplied its
		// own load request, and the result is written back into the request held by this task.
		assetDataLoadRequest.setLoadMetadata(true);
		assetDataLoadRequest.getMetadataRequest().setLoadModelMetadata(true);
		_exportRequest.setAssetDataLoadRequest(assetDataLoadRequest);

		DeliveryTemplate deliveryTemplate = null;
		TeamsIdentifier deliveryTemplateid = null;
		// A template carried by the request wins; otherwise the template id comes from the BPM
		// server preference, and that template is loaded by a separate task.
		if(_exportRequest.getDeliveryTemplate() != null)
		{
			deliveryTemplateid = _exportRequest.getDeliveryTemplate().getId();
			deliveryTemplate = _exportRequest.getDeliveryTemplate();
		}
		else
		{
			String deliveryTemplateIdString = Preferences.getPreference(
					"BPM", 
					"SERVER",
					"DEFAULT_DELIVERY_TEMPLATE", "ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
			
			deliveryTemplateid = new TeamsIdentifier(deliveryTemplateIdString);
			// Retrieve Delivery Template
			RetreiveDeliveryTemplateTask task = new RetreiveDeliveryTemplateTask(deliveryTemplateid);
			TaskResult<DeliveryTemplate> result = task.execute(request, session);
			deliveryTemplate = result.getResultObject();
		}		
		

		
		
		TeamsIdentifier fileHandlingTemplateId = deliveryTemplate.getDefaultFileHandlingTemplate();
		
		// The file-handling step is skipped when the template has no file-handling template, or
		// when it is the email-URL transformer and the file-handling id is the literal "HIDE".
		if(fileHandlingTemplateId == null || 
				(ExportServices.TRANSFORMER_ID_EMAIL_URL.equals(deliveryTemplate.getTransformerId()) 
						&& fileHandlingTemplateId.asString().equals("HIDE")
					)
			) 
		{ // we don't have any file handling template or we hide the assets from the email
			// no need to apply file handling template

			exportJobProcessContext.setExportList(exportList);
			exportJobProcessContext.setAssetIds(exportableAssetIds);
			exportJobProcessContext.setExportRequest(_exportRequest);
			// Taken from the resolved local variable, so the default template is used when the
			// request has none.
			exportJobProcessContext.setDeliveryTemplate(deliveryTemplate);
		}
		else {
			//apply the file handling template
			// Convert ExportList & ExportRequest to ExportJob
			ExportJobBuilder exportJobBuilder = new ExportJobBuilder();
			
			// Only the asset id of each element is passed to the builder; the cast holds because
			// every element added above is an AssetExportElement.
			for (ExportElement exportElement : exportList.getElementList()) {
				AssetExportElement assetExportElement = (AssetExportElement) exportElement;
				exportJobBuilder.addAssetExportInformation(assetExportElement.getAssetId());
			}
			
			exportJobBuilder.setDeliveryTemplate(deliveryTemplate);
			exportJobBuilder.setIncludeManifestInXML(true);
			exportJobBuilder.setIncludePropertiesInXML(true);
			// Manifest and properties XML are requested, with all link levels and link types, so
			// linked assets travel with the export.
			exportJobBuilder.setLinkLevel(ExportJob.ALL_LINK_LEVELS);
			
			//send all link types with assets
			exportJobBuilder.setAllLinkTypes(true);
			
			ExportJob exportJob = exportJobBuilder.getExportJob();

			
			// Apply Export Job Template
			ApplyExportJobTemplateTask applyExportJobTemplateTask =
					new ApplyExportJobTemplateTask(fileHandlingTemplateId, exportJob);
			TaskResult<ExportJob> exportJobResult = applyExportJobTemplateTask.execute(request, session);
			exportJob = exportJobResult.getResultObject();
			
			// In this branch the context takes the builder's export list and request rather than
			// the list and request built earlier in this method.
			exportJobProcessContext.setExportList(exportJobBuilder.getExportList());
			exportJobProcessContext.setExportRequest(exportJobBuilder.getExportRequest());
			exportJobProcessContext.setDeliveryTemplate(deliveryTemplate);

			exportJobProcessContext.setAssetIds(exportableAssetIds);
		}
		
		
		InitiateExportProcessTask initiateExportProcessTask = new InitiateExportProcessTask(exportJobProcessContext);
		
		// The prepared context starts the export process; its instance id is handed back to the
		// caller in the response.
		TaskResult<InstantiateProcessResult> processResult = initiateExportProcessTask.execute(request, session);
		
		
		ProcessInstanceId processInsId = processResult.getResultObject().getProcessInstanceId();
		
		// The two counts partition the loaded assets: exported ids plus unexportable entries equal
		// the length of the retrieved array.
		StartExportProcessResponse response = new StartExportProcessResponse(processInsId, 
				exportableAssetIds.size(), 
				unexportableAssetCount);

		TaskResult<StartExportProcessResponse> retResult = new TaskResult<StartExportProcessResponse>(); 
		retResult.setResultObject(response);

		log.debug("<<ExportSelectionContextTask");
		
		return retResult;
	}


	/*This checks if we should apply a transformer to an asset based on its contentType*/
	private ContentTypeTransformerMap getTransformerforContentType(String contentType)
	{
		// The comparison ignores case, and the last matching entry in the list wins when several
		// share a content type. A null content type or a null list returns null.
		ContentTypeTransformerMap retElement = null;
		if(_contentTypeToTransformerArgMap != null)
		{
			for (ContentTypeTransformerMap element : _contentTypeToTransformerArgMap) 
			{
				if(contentType != null && contentType.equalsIgnoreCase(element.getContentType()))
				{
					retElement = element;
				}
			}
		}
		return retElement;
	}
	
	/**
	 * Fallback for content types with no mapping: no transformer is set, and the master and
	 * supporting content flags of the request's content request become the original and subfile
	 * options.
	 */
	private AssetExportElement createAssetExportElementUsingExportRequest(AssetEntity asset) {
		AssetExportElement assetExportElement = new AssetExportElement();
		assetExportElement.setAssetId(asset.getAsset().getAssetId());
		
		assetExportElement.setIncludeOriginalContentIfTransformed(_exportRequest.getContentRequest().isExportMasterContent());
		assetExportElement.setIncludeAllSubfiles(_exportRequest.getContentRequest().isExportSupportingContent());
		
		return assetExportElement;
	}
}

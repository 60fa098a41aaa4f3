/*
 * Starts an export job for the assets that a selection context resolves to, and reports how many
 * assets were accepted and how many were rejected. It picks a delivery template (the request's
 * own, or a default named by a system setting), resolves and loads the selected assets, and
 * enforces a bulk limit. It then filters each asset and turns each accepted one into one or more
 * export elements, using the per-content-type and per-asset transformer maps when they match and
 * the request's content settings otherwise. The elements and request go into a job context, either
 * as given or rebuilt through a file-handling template. That context is submitted through
 * CreateAndInitiateExportJobTask. The constructors set every field except dateFilter, which must
 * be set through its setter before the task runs.
 */
package com.eldanex.server.export.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.AssetIdTransformerMap;
import com.eldanex.export.ContentTypeTransformerMap;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportElement;
import com.eldanex.export.ExportJob;
import com.eldanex.export.ExportJobBuilder;
import com.eldanex.export.ExportLinkRequest;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.StartExportProcessResponse;
import com.eldanex.export.TransformerMap;
import com.eldanex.export.services.ExportServices;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.ApplyExportJobTemplateTask;
import com.eldanex.server.export.template.RetreiveDeliveryTemplateTask;
import com.eldanex.server.export.template.RetreiveTransformerInstanceTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInstance;
import com.weldero.job.DataType;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.task.CreateAndInitiateExportJobTask;
import com.weldero.server.job.util.JobUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance serves one export run: executeTask changes both the stored ExportRequest and, for
 * email-URL templates, the stored SelectionContext in place, so those objects carry the changes
 * back to whoever passed them in.
 */
public class ExportSelectionContextTask  extends TeamsTask<StartExportProcessResponse>{
	private static final Log log = LogFactory.getLog(ExportSelectionContextTask.class);

	/** The context. */
	private SelectionContext context;

	/** The content type to transformer arg map. */
	private List<ContentTypeTransformerMap> contentTypeToTransformerArgMap;

	/** The asset id to transformer arg map. */
	private List<AssetIdTransformerMap> assetIdToTransformerArgMap;

	/**
	 * Read and also written during execution: load-path, root-folder, data-load, XML and
	 * job-transformer settings are set on this object before it is handed to the job.
	 */
	private ExportRequest exportRequest;

	/** When set, only assets updated (or, never updated, imported) after this date are exported. */
	private Date dateFilter;

	/**
	 * Call before the task executes; leaving it null turns the date check in executeTask off.
	 */
	public void setDateFilter(Date dateFilter) {
		this.dateFilter = dateFilter;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		// executeTask dereferences both fields without further checks, so these assertions are
		// what keep a missing context or request from failing deep inside the export.
		super.assertParameterNotNull("selectionContext", this.context);
		super.assertParameterNotNull("exportRequest", this.exportRequest);
	}


	/**
	 * Instantiates a new export selection context task.
	 * 
	 * 
	 * @param context the context
	 * @param contentTypeToTransformerArgMap the content type to transformer arg map
	 * @param exportRequest the export request
	 */
	public ExportSelectionContextTask(SelectionContext context,List<ContentTypeTransformerMap> contentTypeToTransformerArgMap,ExportRequest exportRequest){

		// Passing null for the asset-id list makes getTransformerforAssetId return null for every
		// asset, so only content-type transformers or request defaults apply.
		this(context,contentTypeToTransformerArgMap,null,exportRequest);

	}

	/**
	 * Instantiates a new export selection context task.
	 * 
	 * 
	 * @param context the context
	 * @param contentTypeToTransformerArgMap the content type to transformer arg map
	 * @param assetIdToTransformerArgMap the asset id to transformer arg map
	 * @param exportRequest the export request
	 */
	public ExportSelectionContextTask(SelectionContext context,List<ContentTypeTransformerMap> contentTypeToTransformerArgMap,
			List<AssetIdTransformerMap> assetIdToTransformerArgMap,ExportRequest exportRequest){

		// References are stored as given, not copied, which is why changes made during execution
		// are visible to the caller's objects.
		this.context = context;
		this.contentTypeToTransformerArgMap = contentTypeToTransformerArgMap;
		this.assetIdToTransformerArgMap = assetIdToTransformerArgMap;
		this.exportRequest = exportRequest;

	}

	/**
	 * Throws before any job is created when the number of resolved ids exceeds the bulk limit;
	 * otherwise it returns a result whose response holds the new job id and the accepted and
	 * rejected counts.
	 */
	@Override
	protected TaskResult<StartExportProcessResponse> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.debug(">>ExportSelectionContextTask");

		DeliveryTemplate deliveryTemplate = null;
		TeamsIdentifier deliveryTemplateid = null;
		// A template on the request wins; only without one is the default template id read from
		// the EXPORT/SERVER setting and loaded by id.
		if (exportRequest.getDeliveryTemplate()!=null){

			deliveryTemplateid = exportRequest.getDeliveryTemplate().getId();
			log.debug("Delivery template id - " + deliveryTemplateid.asString());
			deliveryTemplate = exportRequest.getDeliveryTemplate();

		}else {

			String deliveryTemplateIdString = SystemSettingTaskHelper.getSystemSetting("EXPORT","SERVER",
					"DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE","ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT");
			log.debug("Default delivery template id - " + deliveryTemplateIdString);
			deliveryTemplateid = new TeamsIdentifier(deliveryTemplateIdString);

			RetreiveDeliveryTemplateTask task = new RetreiveDeliveryTemplateTask(deliveryTemplateid);
			TaskResult<DeliveryTemplate> result = task.execute(request, session);

			deliveryTemplate = result.getResultObject();

		}

		// For the email-URL transformer the selection is narrowed before ids are resolved: folder
		// contexts reach only immediate children (assets and containers), any other context takes
		// no descendants.
		if ((ExportServices.TRANSFORMER_ID_EMAIL_URL).equals(deliveryTemplate.getTransformerId())){
			if(this.context instanceof FolderSelectionContext){
				context.setIncludeDescendants(SelectionConstants.Descendants.IMMEDIATE);
				context.setChildType(ContainerConstants.ChildType.ASSETS_AND_CONTAINERS);
			}else{
				context.setIncludeDescendants(SelectionConstants.Descendants.NONE);
			}
		}
		SelectionContextTask selectionContext = new SelectionContextTask(this.context);
		// The ids come back in the user's preferred sort order, and that order carries through to
		// the export elements and job asset ids built in the loop below.
		selectionContext.setUseSortOrderFromUserPreference(true);
		List<TeamsIdentifier> teamsIds= selectionContext.execute(request, session).getResultObject();
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		for (TeamsIdentifier teamsId : teamsIds) {
			assetIds.add(new AssetIdentifier(teamsId.asString()));
		}

		RetrieveAssetsTask assetsTask = new RetrieveAssetsTask(assetIds);
		AssetEntity assetEntities[] = assetsTask.execute(request, session).getResultObject();
		// The limit defaults to 1000 when the setting is absent. It is compared with every
		// resolved id, including ones later rejected: 1001 ids against the default throws even if
		// most would be filtered out.
		int bulkOperationLimit = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT", 1000);

		//we should include path in each exportElement if export folder hierarchy is checked
		if (exportRequest.isPreserveFolderHierarchy()){
			// Containers among the loaded assets are recorded as the selected root folders; null
			// entries are skipped. These changes are made before the limit check, so they stay on
			// the request even when that check throws.
			List<TeamsIdentifier> selectedRootFolderIds = new ArrayList<TeamsIdentifier>();
			exportRequest.getAssetDataLoadRequest().setLoadPath(true);			
			for (AssetEntity assetEntity : assetEntities) {
				if (assetEntity != null && assetEntity.getAsset() instanceof Container) {
					selectedRootFolderIds.add(assetEntity.getAsset().getTeamsId());
				}
			}
			exportRequest.setSelectedRootFolderIds(selectedRootFolderIds);
		}

		// The exception stops the task before the transformer lookup and before any job is
		// created.
		if (assetIds.size() > bulkOperationLimit) {
			throw new BaseTeamsException(
					ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED,
					"The number of assets to be exported " + assetIds.size() + " exceeded the bulk operation limit of "
							+ bulkOperationLimit);
		}



		List<TransformerArguments> exportTransformersList = new ArrayList<TransformerArguments>();

		// exportableAssetIds holds every accepted asset and sets the reported count. jobAssetIds
		// holds the same assets minus containers. exportableAssets can hold several elements per
		// asset. Assets dropped only by the date filter are counted in neither total.
		List<AssetIdentifier> exportableAssetIds = new ArrayList<AssetIdentifier>();
		List<AssetIdentifier> jobAssetIds = new ArrayList<AssetIdentifier>();
		List<ExportElement> exportableAssets = new ArrayList<ExportElement>();
		int unexportableAssetCount = 0;

		// Looked up once from the template's transformer id; its implementation class decides the
		// YouTube rules both inside the loop and after it.
		TransformerInfoEntity transformerInfoEntity = ExportTaskHelper.getExportTransformer(
				deliveryTemplate.getTransformerId(), request, session);

		for (AssetEntity asset : assetEntities) {
			// A null entity, or an entity without an asset, counts as unexportable rather than
			// aborting the export.
			if (asset != null) {
				if (asset.getAsset() == null) {
					unexportableAssetCount++;
					continue;
				}
			} else {
				unexportableAssetCount++;
				continue;
			}
			if (dateFilter != null) {
				// The last-update date is preferred and the import date is used only when there is
				// none. The date must be strictly after the filter: an asset updated exactly at
				// the filter time is skipped, and one with neither date is skipped as well.
				Date modified = asset.getAsset().getDateLastUpdated() != null ? asset.getAsset().getDateLastUpdated() : asset.getAsset().getDateImported();
				if (modified == null || !modified.after(dateFilter)) {
					continue;
				}
			}
			//check if this user has permission to export this asset
			// or if asset is deleted
			if (asset.getAsset().isDeleted() || asset.getAsset().isSelectDeleted() ||
					!asset.getAsset().getAccessControlDescriptor()
					.hasPermission("text.securityPolicy.permission.ExportPermission")) {
				unexportableAssetCount++;
				continue;
			}
			//in case of export to youtube transformer we should apply transformer only to videos
			if(transformerInfoEntity.getImplementationClass().equalsIgnoreCase(TransformerConstants.TRANSFORMER_DELIVER_YOUTUBE_IMP_CLASS)){

				if(!(asset.getAsset().getContentType().equalsIgnoreCase("VIDEO"))){
					unexportableAssetCount++;
					continue;
				}

			}

			// The content-type lookup uses the entity's content type, while the YouTube check
			// above uses the asset's own content type.
			ContentTypeTransformerMap contentTypeTransformers = getTransformerforContentType(asset.getContentType(),asset.getAsset().getAssetId());

			AssetIdTransformerMap assetIdTransformers = getTransformerforAssetId(asset.getAsset().getAssetId());
			// Both maps may match the same asset, and each adds its own elements. For example, a
			// content-type map with two arguments plus an asset-id map with no arguments gives
			// three elements for one asset.
			if (contentTypeTransformers == null && assetIdTransformers == null) {
				// no transformers defined for this asset type, or for this asset.
				exportableAssets.add(createAssetExportElementUsingExportRequest(asset));
			} else {
				if (contentTypeTransformers != null) {
					addExportElementsForAssetTransformers(contentTypeTransformers, asset, exportableAssets);
				}
				if (assetIdTransformers != null) {
					addExportElementsForAssetTransformers(assetIdTransformers, asset, exportableAssets);
				}
			}

			// Containers are left out of the job's asset id list but are still counted as
			// exportable below.
			if (asset != null && asset.getAsset() != null && !(asset.getAsset() instanceof Container)) {				
				jobAssetIds.add(asset.getAsset().getAssetId());
			}

			exportableAssetIds.add(asset.getAsset().getAssetId());
		}

		ExportList exportList = new ExportList(null, false,
				"Creating Export Job", "Creating Export Job");
		exportList.setElementList(exportableAssets);

		// Guarantees a load request exists before the builder branch reads its metadata flag and
		// before the request is placed in the job data.
		if (exportRequest.getAssetDataLoadRequest() == null) {
			exportRequest.setAssetDataLoadRequest(new AssetDataLoadRequest());
		}
		//in case export to youtube transformer

		if (transformerInfoEntity.getImplementationClass().equalsIgnoreCase(TransformerConstants.TRANSFORMER_DELIVER_YOUTUBE_IMP_CLASS)) {		    

			//write xml is turned off

			exportRequest.setWriteXml(false);

			//ZIP transformer should be removed from export transformer list

			if(exportRequest.getExportJobTransformers() != null && !exportRequest.getExportJobTransformers().isEmpty()){
				// Copies the request's job transformers but drops the default ZIP compression. If
				// the request has none, the new list ends up holding only the YouTube job
				// transformer added next.
				for(TransformerArguments args : exportRequest.getExportJobTransformers()){
					if(!args.getTransformerId().equalsId(TransformerConstants.TRANSFORMER_ID__DEFAULT_ZIP_COMPRESSION)){
						exportTransformersList.add(args);
					}
				}

			}
			//export to youtube transformer will be added to export job transformer list

			exportTransformersList.add(new TransformerArguments(TransformerConstants.TRANSFORMER_ID_DELIVER_YOUTUBE_EXPORT_JOB,null));
			exportRequest.setExportJobTransformers(exportTransformersList);
		}
		TeamsIdentifier fileHandlingTemplateId = deliveryTemplate.getDefaultFileHandlingTemplate();

		//we create a map of parameters to pass to job framework
		Map<String, Object> data = new HashMap<String, Object>();

		// The template path is taken when a file-handling template is set, except when the
		// transformer is email-URL and the template id string is "HIDE". The same "HIDE" id with
		// any other transformer still takes this path.
		if ((fileHandlingTemplateId!= null && !(ExportServices.TRANSFORMER_ID_EMAIL_URL.equals(deliveryTemplate.getTransformerId())&& fileHandlingTemplateId.asString().equals("HIDE")))){

			/*if the file handling template is not null, we will first modify the export list
			 * and export request so to include the settings in the template
			 */
			ExportJobBuilder exportJobBuilder = new ExportJobBuilder();

			for (ExportElement exportElement : exportList.getElementList()) {
				// The cast holds because both helpers that fill the element list create only
				// AssetExportElement instances.
				AssetExportElement assetExportElement = (AssetExportElement)exportElement;
				// Each element copies its content flags, its optional transformer and its explicit
				// subfile ids into the builder under its asset id.
				ExportJobBuilder.AssetExportInformationBuilder assetExportInformationBuilder = exportJobBuilder.addAssetExportInformation(assetExportElement.getAssetId());
				assetExportInformationBuilder.setExportMasterContent(assetExportElement.isIncludeOriginalContentIfTransformed());
				assetExportInformationBuilder.setExportPreviewContent(assetExportElement.isIncludePreview());
				assetExportInformationBuilder.setUseLatestVersion(assetExportElement.isUseLatestVersion());
				assetExportInformationBuilder.setIncludeAllSubFiles(assetExportElement.isIncludeAllSubfiles());

				if (assetExportElement.getExportTransformer() != null) {
					assetExportInformationBuilder.addTransformerArguments(assetExportElement.getExportTransformer());
				}

				if (assetExportElement.getSubfilesContentIdsToExport() != null) {
					assetExportInformationBuilder.addAllSubFiles(assetExportElement.getSubfilesContentIdsToExport());
				}	 		
			}

			exportJobBuilder.setDeliveryTemplate(deliveryTemplate);

			if (exportRequest.getExportJobTransformers() != null) {
				exportJobBuilder.addAllPackagingTransformations(exportRequest.getExportJobTransformers());
			}

			// When a link request is present but names no link types, all link types are traversed
			// and its iteration count is not passed on; the level is set only together with
			// explicit types.
			ExportLinkRequest exportLinkRequest = exportRequest.getLinkRequest();
			if (exportLinkRequest != null) {
				TeamsIdentifier[] linkTypeIdentifiers = exportLinkRequest.getLinkTypesToTraverse();
				if (linkTypeIdentifiers != null) {
					exportJobBuilder.addAllLinkTypeIdentifier(Arrays.asList(linkTypeIdentifiers));
					exportJobBuilder.setLinkLevel(exportLinkRequest.getNumberOfLinkIterations());
				} else {
					exportJobBuilder.setAllLinkTypes(true);
				}
			}

			if (exportRequest.getContentRequest() != null) {
				// The manifest goes into the XML when either master or preview content is
				// exported; preview entries in it follow the preview flag alone.
				exportJobBuilder.setIncludeManifestInXML((exportRequest.getContentRequest().isExportMasterContent() ||
						exportRequest.getContentRequest().isExportPreviewContent()));
				exportJobBuilder.setIncludePreviewContentInManifest(exportRequest.getContentRequest().isExportPreviewContent());
			}


			if (exportRequest.getAssetDataLoadRequest() != null) {
				exportJobBuilder.setIncludePropertiesInXML(exportRequest.getAssetDataLoadRequest().isLoadMetadata());
			}  	 	

			ExportJob exportJob = exportJobBuilder.getExportJob();
			// Applies the file-handling template's settings to the job assembled from the
			// elements, packaging transformers and link settings above.
			ApplyExportJobTemplateTask applyExportJobTemplateTask = new ApplyExportJobTemplateTask(fileHandlingTemplateId,exportJob);

			TaskResult<ExportJob> exportJobResult = applyExportJobTemplateTask.execute(request, session);
			exportJob = exportJobResult.getResultObject();


			// The request sent to the job comes from the builder. Only root folders, CSV/XML
			// flags, job name and job type are copied over from the original here.
			ExportRequest newExportRequest = exportJobBuilder.getExportRequest();
			newExportRequest.setSelectedRootFolderIds(exportRequest.getSelectedRootFolderIds());
			newExportRequest.setWriteCsv(exportRequest.isWriteCsv());
			newExportRequest.setWriteXml(exportRequest.isWriteXml());			
			// For the default download profile, a ZIP compression transformer is put in front
			// unless one is already present. For example, [A] becomes [ZIP with arguments (null,
			// "Download.zip"), A], while [A, default ZIP] is kept as is.
			if (deliveryTemplate.getTransformerId().equalsId(TransformerConstants.TRANSFORMER_ID_PROFILE_DOWNLOAD)){
				List<TransformerArguments> jobTransformers = newExportRequest.getExportJobTransformers();
				List<TransformerArguments> transformersList = new ArrayList<TransformerArguments>();
				boolean transformerExists = false;

				//For default download profile we need to add a ZIP compression transformer
				if (jobTransformers !=null)
				{
					for (TransformerArguments transformerArguments : jobTransformers) 
					{
						if(TransformerConstants.TRANSFORMER_ID__ZIP_COMPRESSION.equals(transformerArguments.getTransformerId()) || 
								TransformerConstants.TRANSFORMER_ID__DEFAULT_ZIP_COMPRESSION.equals(transformerArguments.getTransformerId()))
						{
							transformerExists = true;
							break;
						}
					}
				}
				if(!transformerExists)
				{
					TransformerArguments transformerArguments = new TransformerArguments();
					transformerArguments.setTransformerId(TransformerConstants.TRANSFORMER_ID__ZIP_COMPRESSION);
					List<String> arguments = new ArrayList<String>();
					arguments.add(null);
					arguments.add("Download.zip");
					transformerArguments.setArguments(arguments);
					transformersList.add(transformerArguments);

				}
				if (jobTransformers != null) {
					transformersList.addAll(jobTransformers);
				}
				newExportRequest.setExportJobTransformers(transformersList);		
			}
			newExportRequest.setJobName(exportRequest.getJobName());
			newExportRequest.setJobType(exportRequest.getJobType());


			// The two context objects are stored under keys built by JobUtils.getKeyForContext;
			// the asset id list goes under the plain key "assetIds", wrapped for the job context.
			data.put(JobUtils.getKeyForContext("{exportList}"), exportJobBuilder.getExportList());
			data.put(JobUtils.getKeyForContext("{exportRequest}"), newExportRequest);
			data.put("assetIds", new ListContextWrapper(jobAssetIds));

		} else {
			data.put(JobUtils.getKeyForContext("{exportList}"), exportList);
			data.put(JobUtils.getKeyForContext("{exportRequest}"), exportRequest);
			data.put("assetIds", new ListContextWrapper(jobAssetIds));
		}
		
		boolean skipTranscoding = false;
		// Transcoding is flagged off only when the template's transformer id string equals the PDF
		// contact sheet constant; the flag is written to the job data in every case.
		if(deliveryTemplate != null && deliveryTemplate.getTransformerId() != null &&
		           TransformerConstants.TRANSFORMER_ID_PDF_CONTACT_SHEET.equals(deliveryTemplate.getTransformerId().asString())){
		     skipTranscoding = true;
		}
		data.put(JobUtils.getKeyForContext("{skipTranscoding}"), skipTranscoding);

		JobContext jobContext = new JobContext();

		jobContext.setData(data);

		JobRequest jobRequest = new JobRequest();
		jobRequest.setInitiatorLoginId(session.getLoginName());
		jobRequest.setJobContext(jobContext);
		jobRequest.setJobClass(JobClass.EXPORT);
		
		// A template not marked downloadable is checked again through its transformer instance. A
		// null result or a null instance leaves the flag false.
		boolean isDownloadable = deliveryTemplate.isDownloadable();
		
		if(isDownloadable == false){
			RetreiveTransformerInstanceTask retreiveTransformerInstanceTask = new RetreiveTransformerInstanceTask(deliveryTemplate.getId());
			TaskResult<TransformerInstance> transfomerInstanceResult=retreiveTransformerInstanceTask.execute(request, session);
			
			if(transfomerInstanceResult != null){
				TransformerInstance transformerInstance = transfomerInstanceResult.getResultObject();
				if(transformerInstance != null)
					isDownloadable = transformerInstance.isDownloadable();
			}
		}	
		
		// setting isDownloadable Flag in Job Parameter
		if(isDownloadable == true){
			// The job gets a single isDownloadable=Y string parameter only when downloadable;
			// otherwise no job parameters are set.
			List<JobParameter> jobParameters = new ArrayList<JobParameter>();
			JobParameter jobParameter = new JobParameter(); 	
			jobParameter.setKey("isDownloadable");
			jobParameter.setValue("Y");
 	        jobParameter.setType(DataType.STRING);
 	        jobParameters.add(jobParameter);
			jobRequest.setJobParameters(jobParameters);
		}
        
		
		CreateAndInitiateExportJobTask createAndInitiateExportJobTask = new CreateAndInitiateExportJobTask(jobRequest);

		TaskResult<Long> taskResult = createAndInitiateExportJobTask.execute(request, session);

		// The same job id from the creation task goes into the response both through the
		// constructor and through setJobId, along with the accepted and rejected counts.
		StartExportProcessResponse response = new StartExportProcessResponse(taskResult.getResultObject(),exportableAssetIds.size(),unexportableAssetCount);
		response.setJobId(taskResult.getResultObject());

		TaskResult<StartExportProcessResponse> retResult = new TaskResult<StartExportProcessResponse>();
		retResult.setResultObject(response);

		log.debug("<<ExportSelectionContextTask");

		return retResult;
	}

	/**
	 * Gets the transformer for contentType.  Returns null if no transformer exists for this contentType
	 * or if the asset is excluded from it.
	 * 
	 * @param contentType the content type
	 * @param assetId the asset identifier
	 * 
	 * @return the transformer for the content type
	 */
	private ContentTypeTransformerMap getTransformerforContentType(String contentType, AssetIdentifier assetId){
		//		set a default behavior if no transformer is set for the content type
		ContentTypeTransformerMap retElement = null;		
		// Only the first entry whose content type matches, ignoring case, is considered. If the
		// asset is on that entry's exclusion list, the loop ends and null is returned without
		// checking later entries of the same type. A null content type never matches.
		if (this.contentTypeToTransformerArgMap != null) {
			Iterator it = this.contentTypeToTransformerArgMap.iterator();
			while(it.hasNext()){
				ContentTypeTransformerMap element = (ContentTypeTransformerMap)it.next();				
				if((contentType!= null) && (contentType.equalsIgnoreCase(element.getContentType()))){
					//if the set transformer for this content type is excluded on this asset
					//then set the null (no transform needed behavior)					

					if(element.getExclusionAssetIdList() != null){
						boolean assetExcluded = false;//initialize to false
						Iterator idIterator = element.getExclusionAssetIdList().iterator();
						while(idIterator.hasNext()){
							AssetIdentifier excludedAssetId = (AssetIdentifier)idIterator.next();
							if(assetId.equals(excludedAssetId)){
								assetExcluded = true;
								break;

							}
						}

						if(assetExcluded){
							break;
						}
					}
					retElement = element;
					break;
				}
			}
		}

		return retElement;
	}

	/**
	 * Gets the Transformer for assetId.  Returns null if no Transformer exists for this assetId
	 * 
	 * @param assetId the asset identifier
	 * 
	 * @return the transformer for the asset id
	 */
	private AssetIdTransformerMap getTransformerforAssetId(AssetIdentifier assetId){
		//		set a default behavior if no transformer is set for the asset id
		AssetIdTransformerMap retElement = null;
		// Returns the first entry whose asset id equals the given id; a null list or null id
		// yields null.
		if(this.assetIdToTransformerArgMap != null && assetId != null){
			Iterator it = this.assetIdToTransformerArgMap.iterator();
			while(it.hasNext()){
				AssetIdTransformerMap element = (AssetIdTransformerMap)it.next();
				if(assetId.equals(element.getAssetId())){
					retElement = element;
					break;
				}
			}
		}

		return retElement;
	}

	/**
	 * Used when no transformer applies: the request's content settings become the element's flags,
	 * and an empty ExportContentRequest stands in when the request has none.
	 */
	private AssetExportElement createAssetExportElementUsingExportRequest(AssetEntity asset) {
		AssetExportElement assetExportElement = new AssetExportElement();
		assetExportElement.setAssetId(asset.getAsset().getAssetId());
		ExportContentRequest contentRequest = exportRequest.getContentRequest();
		if (contentRequest == null) {
			contentRequest = new ExportContentRequest();
		}
		assetExportElement.setIncludeOriginalContentIfTransformed(contentRequest.isExportMasterContent());
		assetExportElement.setIncludeAllSubfiles(contentRequest.isExportSupportingContent());
		assetExportElement.setIncludePreview(contentRequest.isExportPreviewContent());
		assetExportElement.setIncludeThumbnail(contentRequest.isExportThumbnailContent());

		return assetExportElement;
	}

	/**
	 * Creates one element per transformer argument, each carrying that argument. The map's flags
	 * only ever switch settings on, so an element keeps its own defaults for any flag the map
	 * leaves false.
	 */
	private void addExportElementsForAssetTransformers(TransformerMap transMap, AssetEntity asset,
			List<ExportElement> exportableAssets) {
		List<TransformerArguments> transformerArgs = transMap.getTransArguments();

		if (transformerArgs != null && transformerArgs.size() > 0 ) {
			for (TransformerArguments arg : transformerArgs) {
				AssetExportElement exportElement = new AssetExportElement(asset.getAsset().getAssetId());
				if (transMap.isIncludeOriginal()) {
					exportElement.setIncludeOriginalContentIfTransformed(true);
				}
				if (transMap.isIncludeSubFiles()) {
					exportElement.setIncludeAllSubfiles(true);
				}
				if (transMap.isIncludePreview()) {
					exportElement.setIncludePreview(true);
				}
				if (transMap.isIncludeThumbnail()) {
					exportElement.setIncludeThumbnail(true);
				}
				exportElement.setExportTransformer(arg);
				exportableAssets.add(exportElement);
			}
		} else {
			// With no arguments there is a single element without a transformer. In this case
			// includeOriginal=false clears the original content itself, whereas above it controls
			// including the original alongside transformed output.
			AssetExportElement exportElement = new AssetExportElement(asset.getAsset().getAssetId());
			if (!transMap.isIncludeOriginal()) {
				exportElement.setIncludeOriginalContent(false);
			}
			if (transMap.isIncludeSubFiles()) {
				exportElement.setIncludeAllSubfiles(true);
			}
			if (transMap.isIncludePreview()) {
				exportElement.setIncludePreview(true);
			}
			if (transMap.isIncludeThumbnail()) {
				exportElement.setIncludeThumbnail(true);
			}
			exportableAssets.add(exportElement);
		}
	}
}

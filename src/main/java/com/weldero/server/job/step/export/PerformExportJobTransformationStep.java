/*
 * Prepares an export's assets and runs its job-level transformations. Metadata is loaded when the
 * request asks for it, when write-metadata is enabled in system settings, or when the
 * write-metadata transformer is among the job transformers. Which metadata is fetched is tuned for
 * the PDF contact sheet delivery template. Master files listed in a marker file in the working
 * directory are then attached to the assets, the transformation task runs, and the metadata is
 * dropped from the assets afterwards. Any throwable sends a job-failed event and propagates as a
 * BaseTeamsException, and session log data is cleared in every case.
 */
package com.weldero.server.job.step.export;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnPropertyTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnSuppliedModelsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.RunExportAsyncJobTransformationTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.task.RetrieveTransformerArgumentByCriteriaTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArgumentCriteria;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerConstants;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Performs Async Export Job Transformation Step processing
 */
public class PerformExportJobTransformationStep extends AbstractBaseStep {
	
	/** Log instance */
    private static final Log log = LogFactory.getLog(PerformExportJobTransformationStep.class);
    
    /**
     * Entry point for invoking step execution
     * @param jobData The job data for this step execution
     * @param jobContext The job context for this step execution
     * @param securitySession The security session
     * @return The step status
     */
    @Override
    public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException
    {    	
        // The casts assume these context entries exist with these types; because the reads sit
        // outside the try, a failure here sends no failed event.
        ExportList exportList = (ExportList)getDataFromContext("{exportList}", jobContext);
        ExportRequest exportRequest = (ExportRequest)getDataFromContext("{exportRequest}", jobContext);
        ExportJobData exportJobData = (ExportJobData)getDataFromContext("{exportJobData}", jobContext);
                    
        if(log.isDebugEnabled()) {
            log.debug("Processing export list: " + exportList);
            log.debug("Processing export job data: " + exportJobData);
            log.debug("Processing export request: " + exportRequest);
        }
		try {			
			//Metadata is also loaded when write metadata is enabled in the system settings
			//or a write metadata job transformer is requested.
			Boolean writeMetadataEnabled = Boolean.valueOf(SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "WRITE_METADATA_ENABLED", "false"));
			// Set when any job transformer's id text equals the write-metadata default transformer
			// id; the loop stops at the first match, and a null or empty transformer list leaves
			// it false.
			boolean writeMetadataTransformerExists = false;
			
			List<TransformerArguments> jobTransformers = exportRequest.getExportJobTransformers();
			if (jobTransformers != null && jobTransformers.size() > 0) {
				for (TransformerArguments transformerArguments : jobTransformers) {
					if (transformerArguments.getTransformerId().toString().equals("ELDANEX.TRANSFORMER.WRITE METADATA DEFAULT")) {
						writeMetadataTransformerExists = true;
						break;
					}
				}
			}
			
			/** Check if metadata load is required */
			AssetDataLoadRequest assetDataLoadRequest  = exportRequest.getAssetDataLoadRequest();
			// Metadata is loaded if any one of the three conditions holds; when none holds, the
			// assets go to the transformation without metadata.
			if(assetDataLoadRequest.isLoadMetadata() || writeMetadataEnabled || writeMetadataTransformerExists) {		
				// for the PDF contact sheet transformer the metadata values are
				// filtered by its preference argument when one is configured
				if (exportRequest.getDeliveryTemplate().getTransformerId().toString().equals(TransformerConstants.TRANSFORMER_ID_PDF_CONTACT_SHEET)){
					//have to use the preference template for filter the metadata values
					TransformerArgumentCriteria transformerArgumentCriteria = new TransformerArgumentCriteria(TransformerArgumentCriteria.RetrivalCriteria.TRANSFORMER_ID, new TeamsIdentifier(TransformerConstants.TRANSFORMER_ID_PDF_CONTACT_SHEET), null);
					// Fetches the configured arguments of the PDF contact sheet transformer so its
					// preference argument can be found.
					RetrieveTransformerArgumentByCriteriaTask task = new RetrieveTransformerArgumentByCriteriaTask(transformerArgumentCriteria);
					List<TransformerArgument> transformerArgs = task.execute(getTaskRequest(), securitySession).getResultObject();
					String preferenceVal = null;
					// The first argument whose option contains "@pref" supplies the preference id
					// through its default value, and later arguments are not examined.
					for(TransformerArgument transformerArgument:transformerArgs){
						String argOption = transformerArgument.getArgumentOption();
						String defaultValue = transformerArgument.getDefaultValue();
						if (argOption.indexOf("@pref") > -1) {
							preferenceVal = defaultValue;
							break;
						}
					}
					// A missing or blank preference falls back to loading all model metadata;
					// otherwise the preference id is set together with model field filtering. With
					// a preference set, loadMetadata takes its RetrieveMetadataTask branch,
					// because the preference id is no longer null.
					if (!StringUtils.isNotBlank(preferenceVal)) {
						//set to load all field values
						assetDataLoadRequest.getMetadataRequest().setLoadModelMetadata(true);
					}else{
						assetDataLoadRequest.getMetadataRequest().setPreferenceId(new TeamsIdentifier(preferenceVal));
						assetDataLoadRequest.getMetadataRequest().setFilterFieldsByModel(true);						
					}										
				} else {
					//set to load all field values by default
					assetDataLoadRequest.getMetadataRequest().setLoadModelMetadata(true);
				}
				
				// Metadata is attached to the asset objects of the job data before the marker file
				// and the transformation run, so both can see it.
				loadMetadata(exportJobData.getExportAssetList(), exportRequest.getAssetDataLoadRequest(), securitySession, getTaskRequest());
			}
			
			
			// update the export data with marker file if exists
			updateExportJobDataWithMarkerFileConent(exportJobData);

			// The job-level transformations run only after metadata loading and marker-file master
			// files have been applied to the export job data.
			RunExportAsyncJobTransformationTask task = new RunExportAsyncJobTransformationTask(exportList, exportJobData, exportRequest);
			log.debug("calling Job Level Transformations task");
			task.execute(getTaskRequest(), securitySession);
			/**
			 * Reclaim memory - remove metadata from assets
			 */
			List<ExportAsset> exportAssetList = exportJobData.getExportAssetList();
        	// Once the transformations are done the metadata is nulled on every asset that has an
        	// asset object, so it is not kept for the rest of the job.
        	if (exportAssetList != null && exportAssetList.size() > 0) {                    		
        		for (ExportAsset exportAsset : exportAssetList) {
            		Asset asset = exportAsset.getAsset();
                	if (asset != null) {
                		asset.setMetadata(null);
                	}
        		}
        	}         
		} 
		catch (Throwable t) {
			// Non-BaseTeamsException throwables are wrapped with the generic
			// internal-processing-error key; BaseTeamsExceptions, such as the metadata retrieval
			// failures built in loadMetadata, pass through unchanged.
			BaseTeamsException bte = null;
			if (t instanceof BaseTeamsException) {
				bte = (BaseTeamsException)t;
			}
			else {
				bte = new BaseTeamsException("message.error.common.internal-processing-error", "Async export processing failed", t);
			}

			// A failure to send the failed event is only logged so the original exception still
			// reaches the caller.
			try {
	 			ExportEventUtil.sendExportJobFailedEvent(exportRequest, exportList, exportJobData, bte, securitySession);
			}
			catch (BaseTeamsException beee) {
				LogUtils.logException(beee);
			}
			throw bte;
		}
		finally {
			// Session log data is cleared in every case when session logging is enabled.
			if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
		}
		return StepStatus.COMPLETED;
    }
    
    /**
     * Retrieve and attach metadata collection to the supplied assets.
     * How much metadata is to be retrieved and what table to load metadata from is based on the supplied AssetDataLoadRequest object.
     * @param exportAssets The assets to load metadata into 
     * @param assetDataLoadRequest The AssetDataLoadRequest object
     * @param session The current user's session
     * @param request The task request object used for calling other tasks
     * @throws BaseTeamsException If the metadata retrieval fails
     */

	private void loadMetadata(List<ExportAsset> exportAssets, AssetDataLoadRequest assetDataLoadRequest, SecuritySession session, TaskRequest request) throws BaseTeamsException {
		// The AssetDataLoadRequest decides which retrieval task runs; the resulting map is then
		// merged back into the assets by asset id.
		log.debug(">>loadMetadata()");
		// The set removes duplicate asset ids, so an asset that appears twice in the export list
		// is requested once, and both entries later receive the same collection.
		Set<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>();			
		for(ExportAsset exportAsset:exportAssets){
			assetIdSet.add(exportAsset.getAssetId());
		}

		/**
		 * Get metadata controlling parameters
		 */
		TeamsIdentifier[] metadataFields = assetDataLoadRequest.getMetadataFieldsToRetrieve();
		MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest = assetDataLoadRequest.getMetadataRetrievalRequest();
		MetadataTableSortRequest metadataTableSortRequest = assetDataLoadRequest.getTableSortRequest();
		MetadataModel[] metadataModelsToReturn = assetDataLoadRequest.getMetadataRequest().getMetadataModelsToReturn();
		boolean loadMultilingualMetadata = assetDataLoadRequest.isLoadMultilingualFieldValues();
		// Stays null only when the early return below is taken.
		AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = null;

		/**
		 * Call one of the other task to retrieve metadata
		 */
		log.debug("Loading metadata into asset based on AssetDataLoadRequest");
		// Neither a field list nor a preference id means the choice is made from the request: a
		// property-based retrieval request comes first, then model-based loading with the supplied
		// models or with every model, and if none of these applies the method returns. Having
		// either fields or a preference id goes to RetrieveMetadataTask instead.
		if (assetDataLoadRequest.getMetadataFieldsToRetrieve() == null && (assetDataLoadRequest.getMetadataRequest().getPreferenceId() == null)) {			
			if (assetDataLoadRequest.getMetadataRetrievalRequest() != null) {									
				RetrieveMetadataBasedOnPropertyTask retrieveMetadataBasedOnPropertyTask = new RetrieveMetadataBasedOnPropertyTask(assetIdSet.toArray(new AssetIdentifier[0]), metadataBasedOnAssetPropertyRequest, metadataTableSortRequest, loadMultilingualMetadata);
				TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataBasedOnPropertyTask.execute(request, session);
					// A result marked unsuccessful becomes an exception built from its bulk result
					// details, so a partial failure ends the whole step rather than exporting some
					// assets without metadata.
					if (taskResult != null && !taskResult.isResultSuccessful()) {
						log.warn("Metadata retrieval failed.");
						throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
					}
				assetIdToMetadataCollectionMap = taskResult.getResultObject();									
			} 
			else {
				/**
				 * Try using the metadata model list
				 */
				if (assetDataLoadRequest.shouldLoadMetadataByModel()) {
					// With no explicit model list, metadata for all models is retrieved; otherwise
					// only the supplied models are used.
					if (assetDataLoadRequest.getMetadataRequest().getMetadataModelsToReturn() == null) {
						RetrieveMetadataBasedOnModelTask retrieveMetadataBasedOnModelTask = new RetrieveMetadataBasedOnModelTask(assetIdSet.toArray(new AssetIdentifier[0]), metadataTableSortRequest, loadMultilingualMetadata);
						TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataBasedOnModelTask.execute(request, session);
						if (taskResult != null && !taskResult.isResultSuccessful()) {
							log.warn("Metadata retrieval failed.");
							throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
						}
						assetIdToMetadataCollectionMap = taskResult.getResultObject();														
					} 
					else {
						RetrieveMetadataBasedOnSuppliedModelsTask retrieveMetadataBasedOnSuppliedModelsTask = new RetrieveMetadataBasedOnSuppliedModelsTask(assetIdSet.toArray(new AssetIdentifier[0]), metadataModelsToReturn, metadataTableSortRequest, loadMultilingualMetadata);
						TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataBasedOnSuppliedModelsTask.execute(request, session);
						if (taskResult != null && !taskResult.isResultSuccessful()) {
							log.warn("Metadata retrieval failed.");
							throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
						}
						assetIdToMetadataCollectionMap = taskResult.getResultObject();											
					}										
				} 
				else {
					// No retrieval criteria at all means no task runs and the assets are left
					// without metadata, with no error.
					log.info("AssetRetrievalRequest specified loading metadata but no metadata criteria was supplied.");
					return;
				}
			}
		} 
		else {
			/**
			 * Get metadata by field and also generate table model depending on model filter value
			 */		
			RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(assetIdSet.toArray(new AssetIdentifier[0]), metadataFields, assetDataLoadRequest.getMetadataRequest().getPreferenceId(), assetDataLoadRequest.getMetadataRequest().isFilterFieldsByModel(), metadataTableSortRequest, loadMultilingualMetadata);
			// Passes the field list, the preference id and the model-filter flag together; for the
			// PDF contact sheet path the preference id and a true filter flag come from
			// executeBaseStep.
			TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask.execute(request, session);
			if (taskResult != null && !taskResult.isResultSuccessful()) {
				log.warn("Metadata retrieval failed.");
				throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
			}
			assetIdToMetadataCollectionMap = taskResult.getResultObject();
		}
		
		/**
		 * Merge the results
		 */
		 
        for(ExportAsset exportAsset: exportAssets){
        	Asset asset = exportAsset.getAsset();
            // Each asset looks up its collection by its own asset id; an asset missing from the
            // map keeps whatever metadata it had and only a warning is logged.
            MetadataCollection mc = (assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(asset.getAssetId()));
            if (mc != null) {
                asset.setMetadata(mc);
            }
            else {
                log.warn("No metadata returned for asset " + asset.getAssetId());
            }
        }
        log.debug("<<loadMetadata()");
    }
    
    /**
     * Reads "Export__Marker_File" and stores the key value pairs for updating the job data before performing transformations.
     * 
     * @param exportJobData
     *            ExportJobData
     */
    private void updateExportJobDataWithMarkerFileConent(ExportJobData exportJobData) {
        // Reads lines of the form "assetId__otmm.reserved__path" from Export__Marker_File in the
        // working directory and sets the path as master file on a matching asset. Errors are only
        // logged, so the transformation continues without them.
        BufferedReader reader = null;
        File markerFile = null;
        try {
            File workingDir = exportJobData.getExportResult().getWorkingDir();
            // The marker file name is fixed and resolved inside the export result's working
            // directory.
            markerFile = new File(workingDir.getAbsolutePath() + File.separator + "Export__Marker_File");

            if (markerFile.exists()) {

                reader = new BufferedReader(new FileReader(markerFile));
                String strData = null;

                List<ExportAsset> exportList = exportJobData.getExportAssetList();
                while ((strData = reader.readLine()) != null) {
                    // Blank lines are skipped; for every other line the part before the separator
                    // must equal an asset id's string form exactly.
                    if (StringUtils.isNotBlank(strData)) {
                        String[] data = strData.split("__otmm.reserved__");
                        String assetId = data[0];
                        // The loop stops only once it has set a master file, so an asset with this
                        // id that already has a master file is passed over and a later asset with
                        // the same id can take the path.
                        for (ExportAsset exportAsset : exportList) {
                            if (exportAsset.getAssetId().toString().equals(assetId)) {
                                if (exportAsset.getMasterFile() == null) {
                                    // The path after the separator is checked by
                                    // verifyFilePathForDataTraversal before it becomes a File. A
                                    // line with no separator makes data[1] throw, and the catch
                                    // below then ends processing of all remaining lines.
                                    exportAsset.setMasterFile(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(data[1])));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure here, including a missing working directory, is logged and swallowed, so
            // the master files set before it stay in place.
            log.error("Unable to update export job with marker file contents:" + e);
        }
        finally {
            // The reader is closed and the marker file deleted whether reading succeeded or not,
            // so each marker file is read at most once; nothing is deleted if the file path was
            // never built.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (markerFile != null) {
                    markerFile.delete();
                }
            }
            catch (Exception e) {
                log.warn("Unable to cleanup resources or content:" + e);
            }
        }
    }		
}

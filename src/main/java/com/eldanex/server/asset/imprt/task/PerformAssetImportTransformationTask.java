/*
 * Runs one import transformation for one asset, using the transformer named in the job data.
 * executeTask looks the transformer up in IMPORT mode and collects the files of the asset's
 * supporting content, then takes one of two paths. A RemoteImportTransformer gets the job
 * submitted and yields no local result. Any other transformer is cast to ImportTransformer and run
 * in the job's working directory on a wrapper of the asset, content file, support files and
 * database character set; the asset is then saved through ImportTaskHelper. Transformation events
 * go out only when the constructor's flag is set.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.event.EventConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.entity.DBCharacterSetStorageManager;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.TransformationUtil;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerConstants;
import com.weldero.job.JobClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformAssetImportTransformationTask extends TeamsTask {

	/**
	 * Set only by the constructor; validateRequestAndParameters rejects a null job data or asset
	 * entity.
	 */
	private TransformationJobData data;
	private AssetEntity assetEntity;
	/**
	 * When false, neither failed nor finished transformation events are sent; the asset-converted
	 * import event has its own check on the request instead.
	 */
	private boolean isTransformationEventEnabled;
	
	private static final Log	log	= LogFactory.getLog( PerformAssetImportTransformationTask.class );
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("AssetEntity object", assetEntity);
		super.assertParameterNotNull("Transformation Job Data Object", data);
	}

	/**
	 * Constructor.
	 */
	public PerformAssetImportTransformationTask(final TransformationJobData data,final AssetEntity assetEntity
			,final boolean isTransformationEventEnabled) {
		this.data = data;
		this.assetEntity = assetEntity;
		this.isTransformationEventEnabled = isTransformationEventEnabled;
	}
	
	@Override
	protected TaskResult<ImportTransformationResult> executeTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException {
		
    	log.trace( ">>executeTask()" );
    	// Stays null when there is no entity; the supporting-file search below is then skipped.
    	Asset asset = null;
    	if (assetEntity != null) {
    		asset = assetEntity.getAsset();
    	}
    	
    	RetrieveTransformerInfoEntityTask task = new RetrieveTransformerInfoEntityTask();
    	task.setTransformerId(data.getTransformerId());
    	task.setTransformerMode(TransformerConstants.TRANSFORMER_MODE.IMPORT);
    	// Looked up by the job's transformer id in IMPORT mode; its info supplies the arguments
    	// and transformer type used below.
    	TransformerInfoEntity transformerEntity = task.execute(request, session).getResultObject();
    	
    	List<File> supportFiles = null;
    	// supportFiles stays null unless the asset has content info with a supporting list. Null
    	// entries and entries without a file are skipped, so the list can be shorter than supInfo.
    	if(asset != null && asset.getAssetContentInfo() != null && asset.getAssetContentInfo().getSupportingContentList() != null){
    		List<ContentInfo> supInfo = asset.getAssetContentInfo().getSupportingContentList();
    		supportFiles = new ArrayList<File>(supInfo.size());
    		for(ContentInfo info : supInfo ){
    			if(info != null && info.getFile() != null)
    				supportFiles.add(info.getFile());
    		}
    	}
    	
    	// Gives the transformer the request's storage context and the caller's session.
    	ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
    	
    	ImportTransformationResult transResult = null;
    	
    	if(transformerEntity.getTransformer() instanceof RemoteImportTransformer){
			RemoteImportTransformer remoteTransformer = (RemoteImportTransformer)transformerEntity.getTransformer();
			// A null, empty or whitespace-only job type defaults to the IMPORT job class prompt,
			// written back into the job data object.
			if(StringUtils.isBlank(data.getJobType())){
				data.setJobType(JobClass.IMPORT.getPrompt());
			}
			
			TransformationJobResponse transformationJobResponse = remoteTransformer.submitTransformationRequestForImport(data,
					asset, transformerEntity.getTransformerInfo().getArguments(), resources);
			
			// On this path only a null response counts as failure, and no finished event is sent.
			// transResult stays null, so the task result carries no object.
			if (transformationJobResponse == null && isTransformationEventEnabled) {
				TransformationUtil.sendTransformationEvent(asset, EventConstants.TRANSFORMATION_FAILED_EVENT_ID,
					data.getTransformerId().asString(), data.getMimeType(), session);
			}
			
		}else{
			String dbCharacterSet = DBCharacterSetStorageManager
	                .identifyDBCharacterSetType(request.getStorageContext());
			// Uses the file of the job's transform content; supportFiles may be null here.
			TransformerAssetWrapper wrapper = new TransformerAssetWrapper(asset,data.getTransformContent().getFile(),supportFiles,dbCharacterSet);
			ImportTransformer importTransformer = (ImportTransformer)transformerEntity.getTransformer();
			transResult = importTransformer.transformAssetForImport(wrapper, data.getWorkingDir(), 
					transformerEntity.getTransformerInfo().getArguments(), resources);
			
			// When events are enabled, success and failure each send one event. Failure is only
			// logged and does not stop the save below.
			if (!transResult.isTransformationSuccessful()){
				log.error("Import transformation failed");
				if (isTransformationEventEnabled) {
					TransformationUtil.sendTransformationEvent(asset, EventConstants.TRANSFORMATION_FAILED_EVENT_ID, 
							data.getTransformerId().asString(), data.getMimeType(), session);
				}
			} else if (isTransformationEventEnabled) {
					TransformationUtil.sendTransformationEvent(asset, EventConstants.TRANSFORMATION_FINISHED_EVENT_ID, 
							data.getTransformerId().asString(), data.getMimeType(), session);
			}
			
			if ( log.isDebugEnabled() ) {
				log.debug( "Transformation result: " + transResult );
			}
			
			// The converted-import event follows the request's suppression flag, not the
			// constructor's event flag.
			if (transResult.isTransformationSuccessful() && !request.isEventSendingSuppressed() ) {
				TransformationUtil.sendAssetConvertedImportEvent(asset, transResult, session);
			}
			
			String transformerType = transformerEntity.getTransformerInfo().getTransformerType();
			// On the local path the asset is saved whether or not the transformation succeeded,
			// along with the transformer type.
			ImportTaskHelper.saveAsset(Arrays.asList(new AssetEntity[] {assetEntity}) , 
					transformerType, request, session);
		}
    	
    	if ( log.isInfoEnabled() ) {
			log.info( "Import transformation complete" );
		}
		
		// The result object is null on the remote path; on the local path it is the transformer's
		// result, successful or not.
		TaskResult<ImportTransformationResult> taskResult = new TaskResult<ImportTransformationResult>();
		taskResult.setResultObject(transResult);
		log.trace( "<<executeTask()" );
		return taskResult;
	}
	
	
}

/*
 * Checks whether deep zoom generation is switched on, resolves a selection context to asset ids,
 * and screens them before starting one background job that builds deep zoom files for the eligible
 * assets. executeTask runs its gates in a fixed order: the enable setting, a null selection, the
 * asset count limit, and whether every asset already has deep zoom content. Any failing gate
 * returns a FAILED result with a reason. Surviving assets are loaded and filtered one by one, and
 * only those passing every filter go into the job context. The returned DeepZoomOperationResult
 * carries the status, failure reason, total count, job id and per-asset ignore reasons.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.RetrieveSystemSettingsByPrefDataIdTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.DeepZoomOperationResult;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.deepzoom.entity.DeepZoomInfoEntity;
import com.weldero.server.deepzoom.entity.DeepZoomStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenerateDeepZoomFilesTask extends TeamsTask<DeepZoomOperationResult> {

	private final static Log log = LogFactory.getLog(GenerateDeepZoomFilesTask.class);

    /**
     * Selection whose resolved identifiers name the assets to process;
     * validateRequestAndParameters rejects a null value.
     */
    private SelectionContext selectionContext;
    
    public GenerateDeepZoomFilesTask(SelectionContext selectionContext) {
        this.selectionContext = selectionContext;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("selectionContext", this.selectionContext);
    }

    @Override
    protected TaskResult<DeepZoomOperationResult> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	
    	// The result object is attached to taskResult up front, so every early return below hands
    	// back this same object with whatever status and reason were set on it.
    	DeepZoomOperationResult deepZoomOperationResult = new DeepZoomOperationResult();
        TaskResult<DeepZoomOperationResult> taskResult = new TaskResult<DeepZoomOperationResult>();
        taskResult.setResultObject(deepZoomOperationResult);
        
    	//Retrieve the config preference "ENABLE_DEEP_ZOOM" value
        PrefDataId prefId = new PrefDataId("DEEPZOOM", "CONFIG", "ENABLE_DEEP_ZOOM");
        RetrieveSystemSettingsByPrefDataIdTask task = new RetrieveSystemSettingsByPrefDataIdTask(prefId);
        TaskResult<PrefData> settingValueResult = task.execute(request, session);

        PrefData prefDataResult = settingValueResult.getResultObject();
        // Defaults to disabled when no preference row exists; a stored null value instead skips
        // the disabled check below and lets generation proceed.
        String enableDeepZoom = "FALSE";
        if (prefDataResult != null) {
            enableDeepZoom = prefDataResult.getValue();
        }
        //If Deep Zoom is not enabled...
        if (enableDeepZoom != null && Boolean.valueOf(enableDeepZoom) == Boolean.FALSE) {
        	// Boolean.valueOf yields the shared Boolean.FALSE for any text other than a
        	// case-insensitive "true", so the reference comparison holds: "True" enables, while
        	// "yes" or "1" disables just like "FALSE".
        	log.info("Deep Zoom is not enabled.");
        	deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.FAILED);
        	deepZoomOperationResult.setFailureReason(DeepZoomOperationResult.FAILURE_REASON.DEEP_ZOOM_NOT_ENABLED);
        	return taskResult;
        }
        
        //System setting restricting the number of assets for DZI file generation
        int deepZoomGenerationAssetLimit = SystemSettingTaskHelper.getIntSystemSetting("DEEPZOOM",
                                           "CONFIG", "DEEP_ZOOM_GENERATION_ASSET_LIMIT",
                                           25);
        
        // Resolves the selection to identifiers; a null list fails with NO_VALID_ASSETS, but an
        // empty list goes on, passes the limit check and then matches the all-already-exist check
        // below, since 0 equals 0.
        SelectionContextTask selectionContextTask = new SelectionContextTask(this.selectionContext);
        List<TeamsIdentifier> teamsIds = selectionContextTask.execute(request, session).getResultObject();
        if(teamsIds == null) {
        	log.info("No assets found to generate deep zoom files.");
        	deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.FAILED);
        	deepZoomOperationResult.setFailureReason(DeepZoomOperationResult.FAILURE_REASON.NO_VALID_ASSETS);
        	return taskResult;
        }

        // Recorded before the limit check so that a rejected request still reports how many assets
        // were asked for.
        deepZoomOperationResult.setTotalAssetCount((long)teamsIds.size());
        
        //Check if the requested assets count exceeds the asset count limit. If so, fail the job initiation.
        if(teamsIds.size() > deepZoomGenerationAssetLimit) {
        	// With the fallback limit of 25 when no setting is configured, 25 assets pass while 26
        	// are refused outright rather than trimmed.
        	log.info("DZI files requested assets count - " + teamsIds.size() + " and DZI generation asset limit is " + deepZoomGenerationAssetLimit);
        	deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.FAILED);
        	deepZoomOperationResult.setFailureReason(DeepZoomOperationResult.FAILURE_REASON.ASSET_LIMIT_REACHED);
        	return taskResult;
        }

        //Check if Deep Zoom content already exists for all the requested assets. If so, print a message in the log and fail the job initiation. 
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        // Rewraps each selection identifier as an AssetIdentifier built from its string form,
        // keeping the selection order and any duplicates.
        for (TeamsIdentifier teamsId : teamsIds) {
        	assetIds.add(new AssetIdentifier(teamsId.asString()));
		}
        // The helper never returns null. When the counts match, every requested asset is taken to
        // be done and no job is created; a partial overlap is handled per asset in the loop below.
        List<AssetIdentifier> deepZoomContentAssetIds = checkDeepZoomContentExists(assetIds, request);
        if(deepZoomContentAssetIds != null && deepZoomContentAssetIds.size() == assetIds.size()) {
        	log.info("Deep Zoom content already exists for requested assets. So, failing the request.");
        	deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.FAILED);
        	deepZoomOperationResult.setFailureReason(DeepZoomOperationResult.FAILURE_REASON.DEEP_ZOOM_CONTENT_ALREADY_EXISTS);
        	return taskResult;
        }
        
        //Check for below validations if deep zoom content doesn't already exist
        //a) Validate requested asset content type is bitmap
        //b) Validate logged in user has preview permission on the asset
        //c) Check if Deep Zoom content already exists for any of the requested assets
        List<AssetIdentifier> validAssetIds = new ArrayList<AssetIdentifier>();
        // Keyed by asset name, so two ignored assets sharing a name leave only the later reason;
        // each asset gets at most one reason because every check ends with continue.
        Map<String, DeepZoomOperationResult.IGNORED_REASON> ignoredAssetsMap = new HashMap<String, DeepZoomOperationResult.IGNORED_REASON>();
        // Assets that retrieval returns as null, or without an Asset, are neither valid nor
        // ignored and simply drop out of the job.
        TaskResult<AssetEntity[]> retResult = new RetrieveAssetsTask(assetIds).execute(request, session);
        if(retResult != null && retResult.getResultObject() != null) {
	        for(AssetEntity assetEntity : retResult.getResultObject()) {
	        	if(assetEntity != null && assetEntity.getAsset() != null) {
		            Asset asset = assetEntity.getAsset();
		            //Check if the asset content type is bitmap
		            if(!"BITMAP".equalsIgnoreCase(asset.getContentType())) {
		            	// Checks run in the order content type, lock, permission, existing
		            	// content, so a deleted asset that is not a bitmap is reported only as
		            	// INVALID_CONTENT_TYPE.
		            	ignoredAssetsMap.put(asset.getName(), DeepZoomOperationResult.IGNORED_REASON.INVALID_CONTENT_TYPE);
		            	continue;
		            }
		            //Check if asset is locked
		            if(asset.isDeleted() || asset.isCheckedOut()) {
		            	// Deleted and checked-out assets share the CONTENT_LOCKED reason.
		            	ignoredAssetsMap.put(asset.getName(), DeepZoomOperationResult.IGNORED_REASON.CONTENT_LOCKED);
		            	continue;
		            }
		            //Check if logged in user has preview permission on the asset
		            if(!session.isSystemAdministrator() && asset.getAccessControlDescriptor() != null &&
		                !asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.PreviewViewPermission")) {
		            	// System administrators skip this check, and so does any asset without an
		            	// access control descriptor.
		            	ignoredAssetsMap.put(asset.getName(), DeepZoomOperationResult.IGNORED_REASON.NO_PERMISSIONS);
		            	continue;
		            }
		            //Check if Deep Zoom content already exists
		            if(deepZoomContentAssetIds != null && deepZoomContentAssetIds.contains(asset.getAssetId())) { 
		            	// Catches the partial overlap: only assets already holding deep zoom
		            	// content are dropped, while the others still proceed.
		            	ignoredAssetsMap.put(asset.getName(), DeepZoomOperationResult.IGNORED_REASON.DEEP_ZOOM_CONTENT_ALREADY_EXISTS);
		            	continue;
		            }
		            //If it is able to reach this step, it means deep zoom files are to be generated for this asset
		            validAssetIds.add(asset.getAssetId());
	            }
	        }
        }

        //Now, create and initiate the job to generate deep zoom files for valid assets.
        if (validAssetIds.size() > 0) {
	        // The job receives only the filtered ids, and the validationCompleted flag records in
	        // the context that these eligibility checks have already been run.
	        ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
			listContextWrapper.setListData(validAssetIds);
			
			JobContext jobContext = new JobContext();
			
	        jobContext.getData().put("assetIds", listContextWrapper);
	        
	        //To indicate that the validation for eligibility to generate DZI file is done.
	        jobContext.getData().put("validationCompleted", true);
	        
	        JobRequest jobRequest = new JobRequest();
			// The job type comes from a setting with fallback "DeepZoom" and is also used as the
			// job name.
			String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG",
                                             "DEFAULT_DEEP_ZOOM_JO",
                                             "DeepZoom");
	    	log.info("Creating and initiating deep zoom job. Job type - " + jobType);
	    	
	        jobRequest.setJobType(jobType);
	        jobRequest.setJobName(jobType);
	        // The login name of the current session is recorded as the job initiator.
	        jobRequest.setInitiatorLoginId(session.getLoginName());
	        jobRequest.setJobClass(JobClass.DEEP_ZOOM);
	        jobRequest.setJobContext(jobContext);

	        CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
	        // Creation runs with the same request and session as this task, and the returned job
	        // id is stored in the result.
	        Long jobId = createAndInitiateJobTask.execute(request, session).getResultObject();
	        
	        deepZoomOperationResult.setJobId(jobId);
	        deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.SUCCESS);
	        // SUCCESS is downgraded to PARTIAL_SUCCESS whenever at least one asset was ignored,
	        // and the ignore reasons are attached only in that case.
	        if(ignoredAssetsMap != null && ignoredAssetsMap.size() > 0) {
	        	deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.PARTIAL_SUCCESS);
	        	deepZoomOperationResult.setIgnoredAssetsMap(ignoredAssetsMap);
	        }
        } else {
        	log.info("No valid assets found to generate deep zoom files.");
        	// Reached when every retrieved asset was filtered out or none came back; the ignore
        	// reasons gathered above are not attached to this failure.
        	deepZoomOperationResult.setStatus(DeepZoomOperationResult.STATUS.FAILED);
        	deepZoomOperationResult.setFailureReason(DeepZoomOperationResult.FAILURE_REASON.NO_VALID_ASSETS);
        }
    	
        return taskResult;
    }
    
    /**
     * Looks up stored deep zoom info for the given ids in the request's storage context and
     * returns the asset id of each entry found, or an empty list when there is none.
     */
    private List<AssetIdentifier> checkDeepZoomContentExists(List<AssetIdentifier> assetIds, TaskRequest taskRequest) throws BaseTeamsException {
    	log.trace(">>checkDeepZoomContentExists()");
    	List<AssetIdentifier> deepZoomContentAssetIds = new ArrayList<AssetIdentifier>();
    	List<DeepZoomInfoEntity> deepZoomInfoEntities = DeepZoomStorageManager.getInstance().getDeepZoomInfoEntities(assetIds, taskRequest.getStorageContext());
    	if(deepZoomInfoEntities != null && deepZoomInfoEntities.size() > 0) {
    		for(DeepZoomInfoEntity deepZoomImageInfoEntity : deepZoomInfoEntities) {
    			deepZoomContentAssetIds.add(deepZoomImageInfoEntity.getAssetId());
    		}
    	}
    	log.trace("<<checkDeepZoomContentExists()");
    	return deepZoomContentAssetIds;
    }
}

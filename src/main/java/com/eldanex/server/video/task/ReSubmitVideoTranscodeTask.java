/*
 * Resubmits video and audio assets for transcoding, taking the asset ids either from a given list
 * or by running a selection context. It caps the id count at a bulk limit, loads the assets, and
 * checks each one's type, permissions and state. Each asset that fails a check is recorded in a
 * BulkAssetResult together with an exception. The remaining assets go to one import-class job, are
 * marked QUEUED, and the result code summarises how many failed.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.VideoConstants;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.services.JobServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resubmits video and audio assets within the selection context or with the list
 * of given assets for transcoding.
 *
 */
public class ReSubmitVideoTranscodeTask extends TeamsTask<BulkAssetResult>
{
    /**
     * Set by the list constructor, or filled from the selection context's result inside
     * executeTask. Its size is later compared with the failure count to choose the result code.
     */
    private List<AssetIdentifier> videoAssetIdsList = null;
    /**
     * Only used when no id list was supplied. executeTask clears its permissions filter, which
     * changes the caller's object.
     */
    private SelectionContext context = null;

    private static final Log log = LogFactory.getLog(ReSubmitVideoTranscodeTask.class);

    /**
     * Leaves context null, so executeTask uses this list directly.
     */
    public ReSubmitVideoTranscodeTask(List<AssetIdentifier> videoAssetIdList)
    {
        this.videoAssetIdsList = videoAssetIdList;
    }
    /**
     * Leaves the id list null, so executeTask resolves ids by running a SelectionContextTask on
     * this context.
     */
    public ReSubmitVideoTranscodeTask(SelectionContext context)
    {
        this.context = context;
    }




    /**
     * No checks are made here. When both inputs are null, executeTask calls assertParameterNotNull
     * on the null list instead.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<BulkAssetResult> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // Extra permission codes that each asset must hold. It stays null, and no extra check is
        // made, unless a selection context has a permissions filter.
        List<String> securityPermissions = null;
        // A supplied id list takes precedence over a selection context.
        if(this.videoAssetIdsList != null){
            log.debug("Considering Video Assets");
        }
        else if(context != null){
            SelectionContextTask selectionContext = new SelectionContextTask(context);
            selectionContext.setUseSortOrderFromUserPreference(true);
            // Copies every filter code except the two edit permissions, then removes the filter
            // from the context. The selection is therefore not narrowed by permissions, and those
            // codes are checked per asset below, where a missing one becomes a recorded failure.
            if(this.context.getPermissionsFilter() !=null){
                securityPermissions = new ArrayList<String>();
                for (AssetConstants.SecurityPermissionsEnum secEnum :context.getPermissionsFilter())
                {
                    // content and metadata edit permissions are checked separately below
                    if(secEnum.getInternalCode().equalsIgnoreCase("text.securityPolicy.permission.ContentEditPermission")
                    || secEnum.getInternalCode().equalsIgnoreCase("text.securityPolicy.permission.MetaDataEditPermission")){
                        continue;
                    }else{
                        securityPermissions.add(secEnum.getInternalCode());
                    }
                }
                context.setPermissionsFilter(null);
            }
            TaskResult result =  selectionContext.execute(request, session);
            // The selection result is read as TeamsIdentifiers and each is converted through its
            // string form into an AssetIdentifier.
            List<TeamsIdentifier> teamsIds = (List<TeamsIdentifier>) result.getResultObject();
            videoAssetIdsList = new ArrayList<AssetIdentifier>();
            for(TeamsIdentifier teamsId : teamsIds){
                videoAssetIdsList.add(new AssetIdentifier(teamsId.asString()));
            }
        }
        else{
            super.assertParameterNotNull("AssetIds", videoAssetIdsList);
        }

        // selection context or assets list cant be more than configured system setting  BULK_OPERATIONS_ASSET_LIMIT limit for bulk operations
        int bulkOperationLimit = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT", 1000);
        // The limit comes from a system setting with a default of 1000. For example, 1001 ids
        // under the default throw before any asset is retrieved.
        if (videoAssetIdsList.size() > bulkOperationLimit)
        {
            throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED, "The number of assets to be exported " +videoAssetIdsList.size() +" exceeded the bulk operation limit of " +bulkOperationLimit);
        }

        RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(videoAssetIdsList);
        TaskResult<AssetEntity[]> resultObject = retrieveAssetsTask.execute(request, session);

        AssetEntity[] entities = resultObject.getResultObject();
        BulkAssetResult details = new BulkAssetResult();
        // Ids that could not be retrieved either abort the task or are pre-recorded as failures,
        // depending on the request's bulk error handling action.
        this.addUnretrievableAssetsToResult(request,  resultObject.getResultDetails(), details);

        List<AssetIdentifier> validAssetIdList = new ArrayList<AssetIdentifier>();
        //Perform checks
        for(AssetEntity entity : entities){
            // Each failing check below overwrites bte, so only the last failing check's exception
            // is kept. For example, an asset that is both checked out and deleted is reported as
            // deleted.
            BaseTeamsException bte = null;
            if(entity != null && entity.getAsset() != null){
                Asset asset  = entity.getAsset();
                AssetIdentifier assetIdentifier = asset.getAssetId();
                // Only VIDEO and AUDIO content types, compared case-insensitively, can be
                // resubmitted. Other types fail without entering the valid list.
                if(!asset.getContentType().equalsIgnoreCase("VIDEO") && !asset.getContentType().equalsIgnoreCase("AUDIO")){
                    log.debug("Asset with id:"+assetIdentifier.asString()+" is not Video/Audio asset. Skipping asset from registering supporting content.");
                    bte =  new BaseTeamsException("message.error.asset.not-valid-asset-type", "Not a valid asset type to perform for retranscode.", assetIdentifier);

                }else{
                    // The asset is added before its checks run. It is taken out again at the
                    // removeAll step if any check below sets bte.
                    validAssetIdList.add(assetIdentifier);
                    // The asset fails only when it lacks both edit permissions; either one alone
                    // is enough.
                    if (!asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ContentEditPermission" )
                    && !asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.MetaDataEditPermission" ))
                    {
                        log.debug("Asset with id:"+assetIdentifier.asString()+" doesn't have permissions to reprocessing. Skipping asset from registering supporting content.");
                        bte = new BaseTeamsException("message.error.asset.metadata.edit.nopermission", "Can not register supporting content for asset which doesn't have permissions.", assetIdentifier);
                    }

                    // Every code kept from the selection's permissions filter must be held by the
                    // asset.
                    if(securityPermissions != null){
                        for(String securityPerm : securityPermissions){
                            if(!asset.getAccessControlDescriptor().hasPermission(securityPerm)){
                                log.debug("Asset with id:"+assetIdentifier.asString()+" doesn't have permissions to reprocessing. Skipping asset from registering supporting content.");
                                bte = new BaseTeamsException("message.error.asset.metadata.edit.nopermission", "Can not register supporting content for asset which doesn't have permissions.", assetIdentifier);
                            }
                        }
                    }

                    if(asset.isCheckedOut()){
                        log.debug("Asset with id:"+assetIdentifier.asString()+" is checked out. Skipping asset from registering supporting content.");
                        bte = new BaseTeamsException("message.error.asset.checkedout", "Can not register supporting content for a checked out asset.", assetIdentifier);
                    }
                    if(asset.isSelectDeleted() || asset.isDeleted()){
                        log.debug("Asset with id:"+assetIdentifier.asString()+" is deleted. Skipping asset from registering supporting content.");
                        bte = new BaseTeamsException("message.error.asset.deleted", "Can not register supporting content for a deleted asset.", assetIdentifier);
                    }
                    if(asset.isLocked()){
                        // A lock held by the current session user does not block resubmission;
                        // only a lock by another user does.
                        if(!asset.getAssetStateUserId().equals(session.getUserId())){
                            log.debug("Asset with id:"+assetIdentifier.asString()+" is not locked by current user. Skipping asset from registering supporting content.");
                            bte = new BaseTeamsException("message.error.asset.asset-locked-by-other-user", "Can not register supporting content for an asset locked by different user.", assetIdentifier);
                        }
                    }
                    // Clip subtypes are rejected even though their content type is video or audio.
                    if(StringUtils.isNotBlank(asset.getContentSubType()) && asset.getContentSubType().equalsIgnoreCase("CLIP")){
                        log.debug("Asset with id:"+assetIdentifier.asString()+" is clip asset. Skipping asset from registering supporting content.");
                        bte = new BaseTeamsException("message.error.asset.not-valid-asset-type", "Can not register clip content for an asset.", assetIdentifier);
                    }
                }
                if(bte != null){
                    details.getListOfFailedAssetId().add(assetIdentifier);
                    details.getAssetIdToExceptionMap().put(assetIdentifier, bte);
                }
            }
        }

        // Removes every id that failed a check, so only assets that passed all checks reach the
        // job.
        if(!details.getListOfFailedAssetId().isEmpty()){
            validAssetIdList.removeAll(details.getListOfFailedAssetId());
        }

        // With no valid assets, no job is created and no status is updated. The result code is
        // still computed from the failures.
        if(validAssetIdList.isEmpty()){
            log.info("None of the assets can be resubmitted for processing as the assets are either invalid or not in a state to resubmit.");
        }
        else{
            // The valid ids are wrapped as list data and handed to the job under the assetIds key.
            ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
            listContextWrapper.setListData(validAssetIdList);

            JobRequest jobRequest = new JobRequest();
            jobRequest.setInitiatorLoginId(session.getLoginName());
            // The job type comes from a system setting with a default of Retranscode, and the same
            // value is also used as the job name.
            String jobType = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG", "DEFAULT_VIDEO_AUDIO", "Retranscode");
            jobRequest.setJobType(jobType);
            jobRequest.setJobName(jobType);
            jobRequest.setJobClass(JobClass.IMPORT);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("assetIds",listContextWrapper);
            AssetImportResult assetImportResult = new AssetImportResult();
            // The same successful list is placed in the result details and in the import result
            // passed to the job.
            details.setSuccessfulObjects(validAssetIdList);
            assetImportResult.setSuccessfulObjects(details.getSuccessfulObjects());
            data.put("assetImportResult", assetImportResult);
            JobContext jobContext = new JobContext();
            jobContext.setData(data);
            jobRequest.setJobContext(jobContext);

            // The transcode status is changed only after the job has been created and initiated.
            // If this call throws, no asset is marked QUEUED.
            Long jobId = JobServices.getInstance().createAndInitiateJob(jobRequest, session);
            log.debug("Job Id for the Resubmitted Video Job: " + jobId);

            //Change transcodeStatus to QUEUED for the successfully initiated job
            UpdateTranscodeJobStatusTask task = new UpdateTranscodeJobStatusTask(validAssetIdList,VideoConstants.VideoTranscodeStatus.QUEUED);
            task.execute(request, session);
        }



        // The three checks run in order, and each later match overrides the earlier code. For
        // example, with 5 ids and 2 failures the code is 1. With 5 failures it is 2. With none it
        // is 0, which is also the outcome when there are zero ids and zero failures.
        if (details.getFailedObjects().size() > 0)
        {
            details.setResultCode(1); // partial success
        }
        if (videoAssetIdsList.size() == details.getFailedObjects().size())
        {
            details.setResultCode(2); // complete failure
        }
        if (details.getFailedObjects().size() == 0)
        {
            details.setResultCode(0); //complete success
        }

        TaskResult<BulkAssetResult> result = new TaskResult<BulkAssetResult>();
        result.setResultObject(details);
        log.trace("<<executeTask()");
        return result;
    }

    //this method is merge logic between RetrieveAssetsTask retrieval and actual retrieval logic
    //if assets are missing in supplied criteria we will throw and exception and fail execution
    private void addUnretrievableAssetsToResult(TaskRequest request, BulkProcessingResult<AssetEntity[]> retrieveAssetDetails, BulkAssetResult resultDetails) throws BaseTeamsException
    {
        // Unretrievable ids are merged only when the retrieval details are a BulkAssetResult; any
        // other details type adds nothing.
        if (retrieveAssetDetails instanceof BulkAssetResult)
        {
            // The cast goes through Object because the declared generic type cannot be cast
            // directly to BulkAssetResult.
            BulkAssetResult bulkAssetResult = (BulkAssetResult)(Object)retrieveAssetDetails;
            if (bulkAssetResult.getListOfFailedAssetId().size() > 0)
            {
                //just blow up with exception when rollback on error is requested, otherwise use rollup
                if (request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                {
                    BaseTeamsException bte  = new BaseTeamsException( "ComponentMsg131118","Unable to retrieve one or more of the given assets");
                    bte.setIdsOfFailedUnits(bulkAssetResult.getListOfFailedAssetId().toArray(new AssetIdentifier[bulkAssetResult.getListOfFailedAssetId().size()]));
                    bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                    throw bte;
                }
                else
                {//instructs bulk processing on how to handle the bulk failure above
                    // When processing continues, each unretrievable id is listed as failed and
                    // given its own exception, which names only that id.
                    resultDetails.getListOfFailedAssetId().addAll(bulkAssetResult.getListOfFailedAssetId());
                    for (AssetIdentifier failedId : bulkAssetResult.getListOfFailedAssetId())
                    {//fill in exceptions from the result task for the failed ones
                        BaseTeamsException bte  = new BaseTeamsException( "ComponentMsg131118","Unable to retrieve one or more of the given assets");
                        bte.setIdsOfFailedUnits(failedId.asAssetIdArray());
                        bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
                        resultDetails.getAssetIdToExceptionMap().put(failedId,bte);
                    }

                }
            }
        }

    }

}

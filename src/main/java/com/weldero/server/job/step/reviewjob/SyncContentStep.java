/*
 * Runs as a two-pass job step that imports synced files and then records the resulting assets
 * against a review job, choosing its branch from the syncInitiated context flag and the mode
 * field. On the first pass it builds the ImportAsset list from the sync state's new-file or
 * new-version list, locks the target assets in CHECK_IN mode, sets syncInitiated to true,
 * serializes a JobRequest and sends it to the job executor JMS queue, returning STOP. On the next
 * execution it reads {assetIds} from the context. If they are present, it loads those assets by
 * name, links each matching HightailFileData to a new ReviewJobHightailFile record, syncs approval
 * status, stores the records, locks content and saves the job assets before returning COMPLETED.
 * If they are absent, it writes a failure status and returns FAILED.
 */
package com.weldero.server.job.step.reviewjob;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.FileUploadStatus;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.AssetsSyncStatus;
import com.eldanex.reviewjob.ReviewJobHightailFile;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reviewjob.task.AddAssetsToReviewJobTask;
import com.eldanex.server.reviewjob.task.AddReviewJobHightailFilesTask;
import com.eldanex.server.reviewjob.task.SyncAssetApprovalStatusFromHightailTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.DataType;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.SaveJobAssetsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds an import job request for content synced from Hightail and queues it to the job executor. This step is re-executable.
 */
public class SyncContentStep extends AbstractBaseStep
{
    private static Log log = LogFactory.getLog(SyncContentStep.class);

    /**
     * Compared case-insensitively; it must be set before execution, since both passes branch on
     * it.
     */
    private String mode; //mode can be either CHECK_IN or IMPORT. Based on this, next sync category is derived.

    /**
     * Returns STOP after queuing the import job, COMPLETED when the re-execution finds imported
     * asset ids, and FAILED when it does not.
     */
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeBaseStep");
        // A null flag is treated the same as false, so a fresh context always takes the first
        // pass.
        Boolean syncInitiated = (Boolean) getDataFromContext("{syncInitiated}", jobContext);

        ReviewJobHightailSyncState reviewJobHightailSyncState = (ReviewJobHightailSyncState) getDataFromContext("{reviewJobHightailSyncState}", jobContext);

        if(syncInitiated!=null && syncInitiated)
        {
            String spaceId = (String) getDataFromContext("{spaceId}", jobContext);
            List<HightailFileData> hightailFileDataList = null;

            // In this pass, the presence of this list is the only test that separates a successful
            // import from a failed one.
            ListContextWrapper<AssetIdentifier> assetIdentifierList = (ListContextWrapper<AssetIdentifier>) getDataFromContext("{assetIds}", jobContext);

            //On re-execution if asset ids found (means contents synced successfully) then formulate hightail file list to sync other data.
            //For already existing files file versions and check-in files, for newly added files data.
            if(assetIdentifierList!=null)
            {
                // Passed to SaveJobAssetsTask below so the imported asset ids are recorded under
                // this job id.
                Long otmmJobId = (Long)jobData.getJobParameters().get("otmmJobId");
                // Keyed by asset name, which the loop below matches against each file name.
                Map<String, AssetEntity> assetsMap = getAssets(assetIdentifierList.getListData().toArray(new AssetIdentifier[0]), getTaskRequest(), session);
                // In CHECK_IN mode the assets already exist and only new versions were added, so
                // the next sync category is NEW_FILES rather than APPROVAL_STATUS.
                if ("CHECK_IN".equalsIgnoreCase(mode))
                {
                    hightailFileDataList = reviewJobHightailSyncState.getNewFileVersionList();
                    setDataToContext("nextSyncCategory", "NEW_FILES", jobContext);
                }
                else if ("IMPORT".equalsIgnoreCase(mode))
                {
                    //Add the imported file assets to the review job without uploading them to Hightail again.
                    AddAssetsToReviewJobTask addAssetsToReviewJobTask = new AddAssetsToReviewJobTask(reviewJobHightailSyncState.getReviewJobId(), null,
                            new ArrayList(assetsMap.values()));
                    addAssetsToReviewJobTask.setUploadHightailFiles(false);
                    addAssetsToReviewJobTask.execute(getTaskRequest(), session);
                    hightailFileDataList = reviewJobHightailSyncState.getNewFileList();
                    setDataToContext("nextSyncCategory", "APPROVAL_STATUS", jobContext);
                }

                List<ReviewJobHightailFile> reviewJobHightailFiles = new ArrayList<ReviewJobHightailFile>();
                // With an empty list no records are created and no content is locked, but the job
                // assets are still saved below.
                if (hightailFileDataList != null && hightailFileDataList.size() > 0)
                {
                    for(HightailFileData hightailFileData : hightailFileDataList)
                    {
                        ReviewJobHightailFile reviewJobHightailFile = new ReviewJobHightailFile();
                        // Files are matched by name only: a file named "a.jpg" pairs with the
                        // asset named "a.jpg". A file with no matching asset gets no record and no
                        // approval-status sync.
                        AssetEntity assetEntity = assetsMap.get(hightailFileData.getFileName());
                        if(assetEntity!=null && assetEntity.getAsset()!=null)
                        {
                            Asset asset = assetEntity.getAsset();
                            reviewJobHightailFile.setAssetId(asset.getAssetId());
                            reviewJobHightailFile.setFileId(hightailFileData.getFileId());
                            reviewJobHightailFile.setVersionId(hightailFileData.getVersionId());
                            reviewJobHightailFile.setFileUploadStatus(FileUploadStatus.UPLOADED);
                            reviewJobHightailFile.setOriginalAssetId(asset.getOriginalAssetId());
                            reviewJobHightailFile.setReviewJobId(reviewJobHightailSyncState.getReviewJobId());
                            reviewJobHightailFile.setSpaceId(spaceId);

                            // Attached before the approval-status task runs, so the
                            // HightailFileData handed to it already carries the asset, file and
                            // version ids.
                            hightailFileData.setReviewJobHightailFile(reviewJobHightailFile);

                            SyncAssetApprovalStatusFromHightailTask syncAssetApprovalStatusFromHightailTask = new SyncAssetApprovalStatusFromHightailTask(hightailFileData);
                            syncAssetApprovalStatusFromHightailTask.execute(getTaskRequest(), session);

                            reviewJobHightailFiles.add(reviewJobHightailFile);
                        }
                    }

                    // Skipped when no file matched any asset, so the task is never called with an
                    // empty list.
                    if(reviewJobHightailFiles.size()>0)
                    {
                        AddReviewJobHightailFilesTask addReviewJobHightailFilesTask = new AddReviewJobHightailFilesTask(reviewJobHightailFiles);
                        addReviewJobHightailFilesTask.execute(getTaskRequest(), session);
                    }

                    //Lock the content of all the assets.
                    getTaskRequest().setPermissionsCheckingSuppressed(true);
                    // Locks every loaded asset in the map, including any that matched no file in
                    // the list.
                    LockAssetContentTask lockAssetContentTask = new LockAssetContentTask(assetsMap.values().toArray(new AssetEntity[0]));
                    lockAssetContentTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
                    lockAssetContentTask.execute(getTaskRequest(), session);
                }

                // Saves the full id list from the context, independent of how many files matched.
                SaveJobAssetsTask saveJobAssetsTask = new SaveJobAssetsTask(otmmJobId, assetIdentifierList.getListData());
                saveJobAssetsTask.execute(getTaskRequest(), session);

                // Clearing the flag makes a later execution start again with a fresh first pass
                // instead of re-reading stale asset ids.
                setDataToContext("syncInitiated", new Boolean(false), jobContext);
                return StepStatus.COMPLETED;
            }
            else
            {
                // The outcome differs by mode: CHECK_IN reports FAILED, while IMPORT reports
                // PARTIAL_COMPLETED, each with its own status detail text.
                if ("CHECK_IN".equalsIgnoreCase(mode))
                {
                    setDataToContext("SYNC_STATUS", AssetsSyncStatus.FAILED.name(), jobContext);
                    setDataToContext("statusDetails", "Adding new versions failed", jobContext);
                }
                else if ("IMPORT".equalsIgnoreCase(mode))
                {
                    setDataToContext("SYNC_STATUS", AssetsSyncStatus.PARTIAL_COMPLETED.name(), jobContext);
                    setDataToContext("statusDetails", "Adding new files failed", jobContext);
                }
                return StepStatus.FAILED;
            }
        }

        // First pass: the template and folder are used only in IMPORT mode, and the name is used
        // for the queued job.
        AssetTemplate assetTemplate = (AssetTemplate) getDataFromContext("{assetTemplate}", jobContext);
        TeamsIdentifier folderId = (TeamsIdentifier) getDataFromContext("{folderId}", jobContext);

        String reviewJobName = (String) getDataFromContext("{reviewJobName}", jobContext);

        ImportJob importJob = null;
        String importJobType = null;

        List<ImportAsset> importAssets = new ArrayList<ImportAsset>();
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();

        if("CHECK_IN".equalsIgnoreCase(mode))
        {
            importJob = (ImportJob) getDataFromContext("{checkInImportJob}", jobContext);
            // Reads the job type from system settings and falls back to "CheckInAsset" when none
            // is configured.
            importJobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "DEFAULT_CHECKIN", "CheckInAsset");
            List<HightailFileData> hightailFileDataList = reviewJobHightailSyncState.getNewFileVersionList();
            if(hightailFileDataList!=null && hightailFileDataList.size()>0)
            {
                for (HightailFileData hightailFileData : hightailFileDataList)
                {
                    Asset asset = new Asset();
                    ContentInfo contentInfo = new ContentInfo();
                    // Content is expected in the import job's root directory. For example, root
                    // "/stage/7" and file "a.jpg" give "/stage/7/a.jpg", which matches the
                    // isContentStaged flag set later.
                    contentInfo.setContentPath(importJob.getRootContentDirectory() + "/" + hightailFileData.getFileName());
                    asset.setMasterContentInfo(contentInfo);
                    asset.setName(hightailFileData.getFileName());
                    ImportAsset importAsset = new ImportAsset(null, asset);
                    // Each new version targets the asset already linked to that file, so every
                    // entry in this list must already carry a ReviewJobHightailFile.
                    importAsset.setCheckinAssetId(hightailFileData.getReviewJobHightailFile().getAssetId());
                    importAssets.add(importAsset);
                    assetIds.add(hightailFileData.getReviewJobHightailFile().getAssetId());
                }
            }

            // The assets are locked first, and then their content is locked with validation
            // skipped and other users' locks allowed. With an empty version list, both tasks
            // receive no ids.
            LockAssetsTask lockAssetsTask = new LockAssetsTask(assetIds.toArray(new AssetIdentifier[0]));
            lockAssetsTask.execute(getTaskRequest(), session);

            getTaskRequest().setPermissionsCheckingSuppressed(true);
            LockAssetContentTask lockAssetContentTask = new LockAssetContentTask(assetIds);
            lockAssetContentTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
            lockAssetContentTask.setSkipValidation(true);
            lockAssetContentTask.execute(getTaskRequest(), session);
            log.debug("Adding new versions.");
        }
        else if("IMPORT".equalsIgnoreCase(mode))
        {
            importJob = (ImportJob) getDataFromContext("{importJob}", jobContext);

            // Falls back to "Import" when no default import job type is configured.
            importJobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "DEFAULT_IMPORT", "Import");

            List<HightailFileData> hightailFileDataList = reviewJobHightailSyncState.getNewFileList();
            if(hightailFileDataList!=null && hightailFileDataList.size()>0)
            {
                for (HightailFileData hightailFileData : hightailFileDataList)
                {
                    Asset asset = new Asset();
                    ContentInfo contentInfo = new ContentInfo();
                    contentInfo.setContentPath(importJob.getRootContentDirectory() + "/" + hightailFileData.getFileName());
                    asset.setMasterContentInfo(contentInfo);
                    asset.setName(hightailFileData.getFileName());
                    // Without a template, imported assets get only a name and a content path, with
                    // no metadata model, metadata or security policies.
                    if (assetTemplate != null)
                    {
                        asset.setMetadataModelId(assetTemplate.getMetadataModelId());
                        asset.setMetadata(assetTemplate.getMetadataCollection());
                        asset.setSecurityPolicies(assetTemplate.getSecurityPolicies());
                    }
                    ImportAsset importAsset = new ImportAsset(null, asset);
                    importAssets.add(importAsset);
                }
            }

            // When a folder is given, the import places every asset in that single container.
            if (folderId != null)
            {
                List<AssetIdentifier> containerIds = new ArrayList<AssetIdentifier>();
                containerIds.add(new AssetIdentifier(folderId.asString()));
                importJob.setContainerIds(containerIds);
            }
            log.debug("Adding new files");
        }

        // Set before the job is queued, so that this step's next execution takes the
        // result-handling branch above.
        setDataToContext("syncInitiated", new Boolean(true), jobContext);

        // Replaces any asset list the context's import job already had with the one built here.
        importJob.setImportAssetList(importAssets);

        Map<String , Object> data = new HashMap<String, Object>(); //create data map for JobContext
        data.put("importJob", importJob);

        JobContext newJobContext = new JobContext();
        newJobContext.setData(data);

        // When no review job name is in the context, the job type string, such as "Import",
        // becomes the job name.
        if(reviewJobName==null)
        {
            reviewJobName = importJobType;
        }

        JobRequest jobRequest = new JobRequest();
        // The queued job reuses the import job's id, and the same id is also sent as the
        // importJobId parameter.
        jobRequest.setJobId(importJob.getImportJobId().asLong());
        jobRequest.setInitiatorLoginId(session.getLoginName());
        jobRequest.setJobName(reviewJobName);
        jobRequest.setJobType(importJobType);
        jobRequest.setJobContext(newJobContext);
        jobRequest.setJobClass(JobClass.IMPORT);
        List<JobParameter> jobParameters = new ArrayList<JobParameter>();
        JobParameter jobParameter = new JobParameter();
        jobParameter.setKey("importJobId");
        jobParameter.setType(DataType.LONG);
        jobParameter.setValue(importJob.getImportJobId().asLong());
        jobParameters.add(jobParameter);

        // Links the queued import job to this job's instance through its own id.
        JobParameter parentJobInstanceIdParam = new JobParameter();
        parentJobInstanceIdParam.setKey("parentJobInstanceId");
        parentJobInstanceIdParam.setType(DataType.LONG);
        parentJobInstanceIdParam.setValue(jobData.getJobInstanceId());
        jobParameters.add(parentJobInstanceIdParam);
        jobRequest.setJobParameters(jobParameters);

        // These flags go into the same map already set on newJobContext, so they are included when
        // the request is serialized below.
        newJobContext.getData().put("isContentStaged", true);
        newJobContext.getData().put("isHightailSyncJob", new Boolean(true));

        //Queue the request to the job executor JMS queue.
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        // The whole request, including its context data, is sent as one serialized string in the
        // message map.
        String jobRequestStr = jaxbSerializer.serialize(jobRequest);
        Map<String , Object> messageMap = new HashMap<String, Object>();
        messageMap.put("jobRequest", jobRequestStr);
        messageMap.put("loginId", session.getLoginName());

        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/JobExecutor";

        // The message is built from the single map, with the login id carried alongside the
        // serialized request.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME ,destinationName ,"job" ,JmsUtil.buildMessageListForOneMessageMap(messageMap),true );

        log.trace("<<executeBaseStep");
        // STOP ends this pass without completing the step; completion is decided on the next
        // execution through the syncInitiated branch.
        return StepStatus.STOP;
    }

    public String getMode()
    {
        return mode;
    }

    /**
     * Expected values are "CHECK_IN" or "IMPORT", in any letter case.
     */
    public void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Loads the assets with a default AssetDataLoadRequest and indexes them by asset name. Entries
     * without an asset are skipped, and a null or empty result gives an empty map. If two assets
     * share a name, the later one replaces the earlier one in the map.
     */
    private Map<String,AssetEntity> getAssets(AssetIdentifier[] assetIdentifiers, TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException
    {
        RetrieveAssetsAndDataTask retrieveAssetsAndDataTask = new RetrieveAssetsAndDataTask(assetIdentifiers, new AssetDataLoadRequest());
        AssetEntity[] assetEntities = retrieveAssetsAndDataTask.execute(getTaskRequest(), session).getResultObject();

        Map<String,AssetEntity> assetsMap = new HashMap<String, AssetEntity>();
        if(assetEntities!=null && assetEntities.length>0)
        {
            for(AssetEntity assetEntity : assetEntities)
            {
                Asset asset = assetEntity.getAsset();
                if(asset!=null)
                {
                    assetsMap.put(asset.getName(), assetEntity);
                }
            }
        }
        return assetsMap;
    }
}

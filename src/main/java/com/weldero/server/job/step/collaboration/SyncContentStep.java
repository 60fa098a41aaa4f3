/*
 * Runs a two-pass sync of workspace content into assets, in CHECK_IN or IMPORT mode. On the first
 * pass it builds ImportAsset entries from workspace file data, and for check-in resolves and locks
 * the assets that receive new versions. It then marks syncInitiated in the job context, queues a
 * separate import job over JMS and returns STOP. When the step runs again with syncInitiated set,
 * it reads the resulting asset ids and records a status for each file. It then saves workspace
 * file rows and attaches the assets to the job, the task and the otmm job, detaching old versions.
 * The job context is the only state carried between passes.
 */
package com.weldero.server.job.step.collaboration;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.LockAssetContentTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.collaboration.GroupedWorkspaceFiles;
import com.weldero.collaboration.SyncStatus;
import com.weldero.collaboration.WorkspaceFileData;
import com.weldero.job.DataType;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceFileEntity;
import com.weldero.server.collaboration.task.SaveWorkspaceFilesTask;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.task.AddOrDeleteJobAssetsTask;
import com.weldero.server.job.task.AddOrDeleteTaskAssetsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncContentStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(SyncContentStep.class);

    /**
     * Chooses the branch in both passes; it is compared case-insensitively with CHECK_IN and
     * IMPORT, and any other value matches neither branch.
     */
    private String mode;

    /**
     * Values are read from the context with braced keys such as {syncInitiated} and written back
     * under bare names such as syncInitiated; that flag decides which pass runs.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep");

        Boolean syncInititated = (Boolean)getDataFromContext("{syncInitiated}", jobContext);
        GroupedWorkspaceFiles groupedWorkspaceFiles = (GroupedWorkspaceFiles)getDataFromContext("{groupedWorkspaceFiles}", jobContext);
        String workspaceId = (String)getDataFromContext("{workspaceId}", jobContext);
        Long jobId = (Long)getDataFromContext("{parentJobId}", jobContext);
        Long taskId = (Long)getDataFromContext("{taskId}", jobContext);

        // Second pass: only Boolean.TRUE routes here, while null or false falls through to
        // starting an import.
        if(syncInititated != null && syncInititated) {
            // pull all saved workspace files and assets, and GROUPED WORKSPACE FILES and update
            List<WorkspaceFileData> workspaceFileDataList = null;
            ListContextWrapper<AssetIdentifier> assetIdentifiers = (ListContextWrapper<AssetIdentifier>)getDataFromContext("{assetIds}", jobContext);

            // A present asset id list is taken as the outcome of the queued import; without it
            // this pass reports failure below.
            if(assetIdentifiers != null) {
                List<AssetIdentifier> oldVersionAssetIds = null;
                // otmmJobId is read from the job parameters, not the context, and names the third
                // job the assets are attached to.
                Long otmmJobId = (Long)jobData.getJobParameters().get("otmmJobId");

                if ("CHECK_IN".equalsIgnoreCase(mode)) {
                    // adding new versions
                    ListContextWrapper<AssetIdentifier> contextWrapper = (ListContextWrapper<AssetIdentifier>)getDataFromContext("{oldVersionAssetIds}", jobContext);
                    if(contextWrapper != null)
                        oldVersionAssetIds = contextWrapper.getListData();
                    // Cleared from the context once read; only the CHECK_IN branch reads it, so in
                    // IMPORT mode oldVersionAssetIds stays null and no old versions are removed.
                    setDataToContext("oldVersionAssetIds", null, jobContext);
                    workspaceFileDataList = groupedWorkspaceFiles.getNewVersionFileList();

                    // new files are synced next
                    setDataToContext("nextSyncCategory", "NEW_FILES", jobContext);
                } else if ("IMPORT".equalsIgnoreCase(mode)) {
                    // adding new files
                    workspaceFileDataList = groupedWorkspaceFiles.getNewFileList();
                    // New files are the last category, so the sync is marked COMPLETED here, while
                    // the CHECK_IN branch above hands over to NEW_FILES.
                    setDataToContext("nextSyncCategory", "COMPLETED", jobContext);
                }

                MapContextWrapper<String> mapContextWrapper = (MapContextWrapper<String>)getDataFromContext("{workspaceFilesStatus}", jobContext);
                if(workspaceFileDataList != null) {
                    Map<String, String> workspaceFilesStatusMap = null;;
                    // An absent or empty stored map is replaced with a fresh HashMap; otherwise
                    // entries are added to the existing map, so statuses recorded in the check-in
                    // pass are kept during the new-files pass.
                    if(mapContextWrapper == null || mapContextWrapper.getMapData() == null || mapContextWrapper.getMapData().size() == 0)
                        workspaceFilesStatusMap = new HashMap<String, String>();
                    else
                        workspaceFilesStatusMap = mapContextWrapper.getMapData();

                    for(WorkspaceFileData workspaceFileData: workspaceFileDataList) {
                        // Keyed by file name, so a repeated name keeps the last file's value, and
                        // a file with no approval type is stored with a null value.
                        workspaceFilesStatusMap.put(workspaceFileData.getName(), (workspaceFileData.getApprovalType() != null ? workspaceFileData.getApprovalType().name() : null));
                    }
                    // A new wrapper is written back every time, even when the existing map was
                    // reused.
                    mapContextWrapper = new MapContextWrapper<String>();
                    mapContextWrapper.setMapData(workspaceFilesStatusMap);
                    setDataToContext("workspaceFilesStatus", mapContextWrapper, jobContext);
                }

                // create workspace file entities and save in database
                SaveWorkspaceFilesTask saveWorkspaceFilesTask = new SaveWorkspaceFilesTask(workspaceId, workspaceFileDataList, assetIdentifiers.getListData());
                // Persists workspace file rows for this pass's file data together with the asset
                // ids returned by the import.
                saveWorkspaceFilesTask.execute(getTaskRequest(), securitySession);

                // add the imported/checked-in assets to job and remove old versions
                AddOrDeleteJobAssetsTask addOrDeleteJobAssetsTask = new AddOrDeleteJobAssetsTask(jobId, assetIdentifiers.getListData(), oldVersionAssetIds);
                // The same added and removed id lists are applied in turn to the parent job, the
                // task and the otmm job.
                addOrDeleteJobAssetsTask.execute(getTaskRequest(), securitySession);

                // add the imported/checked-in assets to jobTask and remove old versions
                AddOrDeleteTaskAssetsTask addOrDeleteTaskAssetsTask = new AddOrDeleteTaskAssetsTask(taskId, assetIdentifiers.getListData(), oldVersionAssetIds);
                addOrDeleteTaskAssetsTask.execute(getTaskRequest(), securitySession);

                // add the imported/checked-in assets to otmm job and remove old versions
                addOrDeleteJobAssetsTask = new AddOrDeleteJobAssetsTask(otmmJobId, assetIdentifiers.getListData(), oldVersionAssetIds);
                addOrDeleteJobAssetsTask.execute(getTaskRequest(), securitySession);

                // Reset so that the next run of this step, such as the NEW_FILES pass, starts a
                // fresh import instead of finishing again.
                setDataToContext("syncInitiated", new Boolean(false), jobContext);
                return StepStatus.COMPLETED;
            } else {
                // No asset ids came back: a failed check-in marks the sync FAILED, while failed
                // new files only downgrade it to PARTIAL_COMPLETED; in both cases the step returns
                // FAILED.
                if ("CHECK_IN".equalsIgnoreCase(mode)) {
                    setDataToContext("syncStatus", SyncStatus.FAILED.name(), jobContext);
                    setDataToContext("statusDetails", "Adding new versions failed", jobContext);
                } else if ("IMPORT".equalsIgnoreCase(mode)) {
                    // new files could not be added
                    setDataToContext("syncStatus", SyncStatus.PARTIAL_COMPLETED.name(), jobContext);
                    setDataToContext("statusDetails", "Adding new files failed", jobContext);
                }
                // no assets were synced
                return StepStatus.FAILED;
            }
        }

        // First pass: the template and the target folder are used only in IMPORT mode.
        AssetTemplate assetTemplate = (AssetTemplate)getDataFromContext("{assetTemplate}", jobContext);
        TeamsIdentifier folderId = (TeamsIdentifier)getDataFromContext("{folderId}", jobContext);
        ImportJob importJob = null;
        String importJobType = null;

        // Filled by the mode branches; importAssets becomes the import job's asset list, and
        // assetIds, filled only in CHECK_IN mode, is the lock list.
        List<ImportAsset> importAssets = new ArrayList<ImportAsset>();
        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
        if ("CHECK_IN".equalsIgnoreCase(mode)) {
            importJob = (ImportJob)getDataFromContext("{checkInImportJob}", jobContext);
            // The job type name comes from a JOB/CONFIG system setting and is reused below as the
            // queued job's type and as part of its name.
            importJobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG",
                    "DEFAULT_CHECKIN", "CheckInAsset");
            List<WorkspaceFileData> workspaceFileDataList = null;
            ListContextWrapper<WorkspaceFileData> listContextWrapper = (ListContextWrapper<WorkspaceFileData>)getDataFromContext("{filteredVersionDataList}", jobContext);

            if(listContextWrapper != null)
                workspaceFileDataList = listContextWrapper.getListData();
            ImportAsset importAsset = null;
            Map<TeamsIdentifier, ImportAsset> importAssetsMap = new HashMap<TeamsIdentifier, ImportAsset>();

            // Nothing to check in: the step completes at once without queueing an import job and
            // hands over to the NEW_FILES category.
            if(workspaceFileDataList == null ||workspaceFileDataList.size() <= 0) {
                log.warn("No valid assets are found to perform check in");
                // no versions to check-in
                setDataToContext("oldVersionAssetIds", null, jobContext);
                setDataToContext("nextSyncCategory", "NEW_FILES", jobContext);
                return StepStatus.COMPLETED;
            }

            // Stored workspace files are indexed by file id so that each incoming file can be
            // matched to the asset it originally came from.
            List<WorkspaceFileEntity> workSpaceFileEntities = CollaborationStorageManager.getInstance().getWorkspaceFiles(workspaceId, getTaskRequest().getStorageContext());
            Map<String, WorkspaceFileEntity> workSpaceFilesMap = new HashMap<String, WorkspaceFileEntity>();
            if (workSpaceFileEntities != null) {
                for (WorkspaceFileEntity workSpaceFileEntity : workSpaceFileEntities) {
                    workSpaceFilesMap.put(workSpaceFileEntity.getWorkspaceFile().getFileId(), workSpaceFileEntity);
                }
            }
            for(WorkspaceFileData workspaceFileData: workspaceFileDataList) {
                Asset asset = new Asset();
                ContentInfo contentInfo = new ContentInfo();
                // Content is expected under the import job's root content directory; for example,
                // root /staging/42 and file a.psd give /staging/42/a.psd.
                contentInfo.setContentPath(importJob.getRootContentDirectory()+"/"+workspaceFileData.getName());
                asset.setMasterContentInfo(contentInfo);

                asset.setName(workspaceFileData.getName());

                WorkspaceFileEntity workspaceFileEntity = workSpaceFilesMap.get(workspaceFileData.getFileId());
                importAsset = new ImportAsset(null, asset);

                // Keyed by original asset id, so two files that map to the same original keep only
                // the later ImportAsset.
                importAssetsMap.put(workspaceFileEntity.getOriginalAssetId(), importAsset);
            }

            // Each row is read as [0] the asset id that receives the new version and [1] the
            // original asset id used as the map key; every row sets that check-in target and adds
            // the asset to both lists.
            List<Object[]> result = AssetEntityStorageManager.getInstance().getAllVersionAssetIds(new ArrayList<TeamsIdentifier>(importAssetsMap.keySet()), true, getTaskRequest().getStorageContext());
            if (result != null) {
                for (Object[] object : result) {
                    TeamsIdentifier originalAssetId = (TeamsIdentifier) object[1];
                    importAsset = importAssetsMap.get(originalAssetId);
                    importAsset.setCheckinAssetId(new AssetIdentifier(object[0].toString()));
                    importAssets.add(importAsset);
                    assetIds.add(new AssetIdentifier(object[0].toString()));
                }
                // The assets are locked first; their content is then locked with permission checks
                // suppressed on the task request, with locks held by other users allowed and with
                // validation skipped.
                LockAssetsTask lockAssetsTask = new LockAssetsTask(assetIds.toArray(new AssetIdentifier[0]));
                lockAssetsTask.execute(getTaskRequest(), securitySession);

                // Bypass permission check and lock asset content
                getTaskRequest().setPermissionsCheckingSuppressed(true);
                LockAssetContentTask lockAssetContentTask = new LockAssetContentTask(assetIds);
                lockAssetContentTask.setAllowOperationsOnAssetsLockedByOtherUsers(true);
                lockAssetContentTask.setSkipValidation(true);
                lockAssetContentTask.execute(getTaskRequest(), securitySession);
            }
            log.debug("Adding new versions.");
        } else if ("IMPORT".equalsIgnoreCase(mode)) {
            importJob = (ImportJob)getDataFromContext("{importJob}", jobContext);
            importJobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG",
                    "DEFAULT_IMPORT", "Import");
            ImportAsset importAsset = null;
            List<WorkspaceFileData> workspaceFileDataList = groupedWorkspaceFiles.getNewFileList();

            if(workspaceFileDataList != null && workspaceFileDataList.size() > 0){
                for(WorkspaceFileData workspaceFileData: workspaceFileDataList){
                    Asset asset = new Asset();
                    ContentInfo contentInfo = new ContentInfo();
                    contentInfo.setContentPath(importJob.getRootContentDirectory()+"/"+workspaceFileData.getName());
                    asset.setMasterContentInfo(contentInfo);

                    asset.setName(workspaceFileData.getName());

                    // Without a template the asset carries only its name and content path; with
                    // one it also takes the template's metadata model, metadata and security
                    // policies.
                    if(assetTemplate != null){
                        asset.setMetadataModelId(assetTemplate.getMetadataModelId());
                        asset.setMetadata(assetTemplate.getMetadataCollection());
                        asset.setSecurityPolicies(assetTemplate.getSecurityPolicies());
                    }
                    importAsset = new ImportAsset(null, asset);
                    importAssets.add(importAsset);
                }
            }

            // override container ids with the selected folder
            if(folderId != null){
                // A chosen folder replaces any container ids the import job held with that single
                // folder.
                List<AssetIdentifier> containerIds = new ArrayList<AssetIdentifier>();
                containerIds.add(new AssetIdentifier(folderId.asString()));
                importJob.setContainerIds(containerIds);
            }
            log.debug("Adding new files");
        }

        String parentJobName = (String)getDataFromContext("{parentJobName}", jobContext);
        // The parent job name is looked up once by jobId and cached in the context for later
        // passes; if no job entity is found it stays null.
        if(parentJobName == null) {
            JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(jobId, getTaskRequest().getStorageContext());
            if(jobEntity != null) {
                parentJobName = jobEntity.getJobName();
                setDataToContext("parentJobName", parentJobName, jobContext);
            }
            log.debug("Parent job name - " + parentJobName);
        }

        // Set before queueing, so that the next execution of this step takes the second-pass
        // branch.
        setDataToContext("syncInitiated", new Boolean(true), jobContext);

        if(importJob != null){
            // In CHECK_IN mode the list holds only files whose original asset was returned by the
            // version lookup.
            importJob.setImportAssetList(importAssets);
        }

        // The queued job gets its own context, which holds just the import job and the flags added
        // below.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("importJob", importJob);
        JobContext newJobContext = new JobContext();
        newJobContext.setData(data);

        JobRequest jobRequest = new JobRequest();
        // The queued job reuses the import job's id as its job id, and that id also goes out as
        // importJobId and as otmmJobId in the message.
        jobRequest.setJobId(importJob.getImportJobId().asLong());
        jobRequest.setInitiatorLoginId(securitySession.getLoginName());
        // For example, parent name "Spring Campaign" and type "Import" give "Spring Campaign -
        // Import"; without a parent name the type alone is used.
        if(parentJobName != null)
            jobRequest.setJobName(parentJobName + " - " + importJobType);
        else
            jobRequest.setJobName(importJobType);
        jobRequest.setJobType(importJobType);
        jobRequest.setJobContext(newJobContext);
        jobRequest.setJobClass(JobClass.IMPORT);
        List<JobParameter> jobParameters = new ArrayList<JobParameter>();
        JobParameter jobParameter = new JobParameter();
        jobParameter.setKey("importJobId");
        jobParameter.setType(DataType.LONG);
        jobParameter.setValue(importJob.getImportJobId().asLong());

        jobParameters.add(jobParameter);

        JobParameter parentJobInstanceIdParam = new JobParameter();
        parentJobInstanceIdParam.setKey("parentJobInstanceId");
        parentJobInstanceIdParam.setType(DataType.LONG);
        // parentJobInstanceId points back to this running job instance, while parentJobId and
        // parentJobName are copied from this job's otmmJobId and jobName parameters.
        parentJobInstanceIdParam.setValue(jobData.getJobInstanceId());
        jobParameters.add(parentJobInstanceIdParam);

        JobParameter parentJobIdParam = new JobParameter();
        parentJobIdParam.setKey("parentJobId");
        parentJobIdParam.setType(DataType.LONG);
        parentJobIdParam.setValue(jobData.getJobParameters().get("otmmJobId"));
        jobParameters.add(parentJobIdParam);

        JobParameter parentJobNameParam = new JobParameter();
        parentJobNameParam.setKey("parentJobName");
        parentJobNameParam.setType(DataType.STRING);
        parentJobNameParam.setValue(jobData.getJobParameters().get("jobName"));
        jobParameters.add(parentJobNameParam);

        jobRequest.setJobParameters(jobParameters);
        // These flags travel in the queued job's context, not in its parameters.
        newJobContext.getData().put("isContentStaged", true);
        // indicates that this job was kicked off from the sync content job
        newJobContext.getData().put("isCollaborationSyncJob", new Boolean(true));
        newJobContext.getData().put("isRetrieveExternalAssetsJob", Boolean.TRUE);

        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        // The request is sent as a JAXB-serialized string inside the message map.
        String jobRequestStr = jaxbSerializer.serialize(jobRequest);

        Map<String, Object> messageMap = new HashMap<String, Object>();
        messageMap.put("jobRequest", jobRequestStr);
        messageMap.put("loginId", securitySession.getLoginName());
        messageMap.put("jobType", jobRequest.getJobType());
        messageMap.put("otmmJobId", jobRequest.getJobId());
        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/JobExecutor";
        // The map is sent as a single message to the local JobExecutor destination through the XA
        // connection factory.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
                destinationName,
                "job",
                JmsUtil.buildMessageListForOneMessageMap(messageMap),
                true);

        log.trace("<<executeBaseStep");
        // STOP ends this run without completing the step; the syncInitiated flag set above routes
        // the next run to the finishing branch.
        return StepStatus.STOP;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}

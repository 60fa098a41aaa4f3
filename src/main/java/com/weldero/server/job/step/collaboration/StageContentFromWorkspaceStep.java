/*
 * Stages workspace file content into an import job's content directory, choosing what to stage by
 * the externally set fileCategory. For NEW_VERSIONS it joins each new-version file to its stored
 * workspace entity's original asset id. It looks up the version asset ids for those originals,
 * takes one asset per original as the latest, and drops assets that are deleted, locked by another
 * user or not editable by the session. It then stages only the remaining files. For NEW_FILES it
 * stages the whole new-file list without filtering. Results and ignored ids go into context keys
 * for later steps, and missing grouped files raise an exception.
 */
package com.weldero.server.job.step.collaboration;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.collaboration.GroupedWorkspaceFiles;
import com.weldero.collaboration.WorkspaceFileData;
import com.weldero.collaboration.WorkspaceFileInfo;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.WorkspaceFileEntity;
import com.weldero.server.collaboration.task.StageContentFromWorkspaceTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloads collaboration files content to get user working area
 */
public class StageContentFromWorkspaceStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(StageContentFromWorkspaceStep.class);
    /**
     * Set through the setter; it is compared case-sensitively, unlike the decider. A null or
     * unrecognised value stages nothing, and the step still returns COMPLETED.
     */
    private String fileCategory = null;

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>execute BaseStep");

        GroupedWorkspaceFiles groupedWorkspaceFiles
                = (GroupedWorkspaceFiles) getDataFromContext("{groupedWorkspaceFiles}", jobContext);
        if (groupedWorkspaceFiles != null) {
            Long toolId = (Long) getDataFromContext("{toolId}", jobContext);
            String workspaceId = (String) getDataFromContext("{workspaceId}", jobContext);

            // Stays null when no staging task runs, in which case {workspaceFileInfos} is not
            // written.
            TaskResult<List<WorkspaceFileInfo>> taskResult = null;

            if (fileCategory != null && fileCategory.equals("NEW_VERSIONS")) {
                log.debug("Staging new versions content into working area.");
                if (groupedWorkspaceFiles.getNewVersionFileList() != null) {
                    List<WorkspaceFileData> workspaceFileDataList = groupedWorkspaceFiles.getNewVersionFileList();
                    // Keyed by original asset id so that assets retrieved later can be matched
                    // back to their file data through asset.getOriginalAssetId().
                    Map<TeamsIdentifier, WorkspaceFileData> workspaceFileDataMap = new HashMap<TeamsIdentifier, WorkspaceFileData>();
                    if (workspaceFileDataList != null && workspaceFileDataList.size() > 0) {
                        List<WorkspaceFileEntity> workSpaceFileEntities
                                = CollaborationStorageManager.getInstance().getWorkspaceFiles(workspaceId, getTaskRequest().getStorageContext());

                        // Indexes stored workspace entities by file id, so each incoming file can
                        // be joined to its entity; if file ids repeat, the last entity wins.
                        Map<String, WorkspaceFileEntity> workSpaceFilesMap = new HashMap<String, WorkspaceFileEntity>();
                        if (workSpaceFileEntities != null) {
                            for (WorkspaceFileEntity workSpaceFileEntity : workSpaceFileEntities) {
                                workSpaceFilesMap.put(workSpaceFileEntity.getWorkspaceFile().getFileId(), workSpaceFileEntity);
                            }
                        }

                        // Two files with the same original asset id collapse to one map entry, and
                        // the later file wins.
                        for (WorkspaceFileData workspaceFileData : workspaceFileDataList) {
                            WorkspaceFileEntity workspaceFileEntity = workSpaceFilesMap.get(workspaceFileData.getFileId());
                            workspaceFileDataMap.put(workspaceFileEntity.getOriginalAssetId(), workspaceFileData);
                        }
                    }

                    List<WorkspaceFileData> filteredWorkspaceDataList = new ArrayList<WorkspaceFileData>();
                    // Empty when there are no new-version files, so filtering is skipped and the
                    // staging check below finds nothing to stage.
                    if (workspaceFileDataMap.size() > 0) {
                        //Get all older version asset Ids and latest asset
                        List<Object[]> result = AssetEntityStorageManager.getInstance()
                                .getAllVersionAssetIds(new ArrayList<TeamsIdentifier>(workspaceFileDataMap.keySet()), false,
                                        getTaskRequest().getStorageContext());

                        List<AssetIdentifier> oldVersionAssetIds = new ArrayList<AssetIdentifier>();
                        Map<AssetIdentifier, TeamsIdentifier> latestAssetIdsMap = new HashMap<AssetIdentifier, TeamsIdentifier>();
                        // Each row holds an asset id at index 0, converted through toString, and
                        // an original asset id at index 1. The first row seen for each original
                        // becomes its "latest" entry, so the order of returned rows decides it.
                        // Example: rows (A3,O1),(A2,O1),(B1,O2) give latestAssetIdsMap {A3→O1,
                        // B1→O2} and oldVersionAssetIds [A3,A2,B1]. Latest ids are included in
                        // oldVersionAssetIds as well.
                        if (result != null) {
                            for (Object[] object : result) {
                                TeamsIdentifier originalAssetId = (TeamsIdentifier) object[1];
                                AssetIdentifier assetId = new AssetIdentifier(object[0].toString());

                                if (!latestAssetIdsMap.containsValue(originalAssetId)) {
                                    latestAssetIdsMap.put(assetId, originalAssetId);
                                }
                                oldVersionAssetIds.add(assetId);
                            }

                            // oldVersionAssetIds is written to the context only when the list is
                            // non-empty.
                            if (oldVersionAssetIds.size() > 0) {
                                ListContextWrapper<AssetIdentifier> contextWrapper = new ListContextWrapper<AssetIdentifier>();
                                contextWrapper.setListData(oldVersionAssetIds);
                                setDataToContext("oldVersionAssetIds", contextWrapper, jobContext);
                            }
                        }

                        // Taken from a HashMap key set, so the order of ids sent for retrieval is
                        // unspecified.
                        List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>(latestAssetIdsMap.keySet());
                        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();

                        if (assetIds != null && assetIds.size() > 0) {
                            List<AssetIdentifier> ignoredAssetIds = new ArrayList<AssetIdentifier>();
                            RetrieveAssetsTask task = new RetrieveAssetsTask(assetIds);
                            TaskResult<AssetEntity[]> assetResult = task.execute(getTaskRequest(), securitySession);
                            if (assetResult != null && assetResult.getResultObject() != null && assetResult.getResultObject().length > 0) {
                                for (AssetEntity assetEntity : assetResult.getResultObject()) {
                                    if (assetEntity != null) {
                                        Asset asset = assetEntity.getAsset();
                                        //ignored deleted or locked assets.
                                        if ("DELETED".equals(asset.getContentState()) || "SEL_DEL".equals(asset.getContentState())) {
                                            ignoredAssetIds.add(asset.getAssetId());
                                        } else if (asset.isLocked()
                                                && !securitySession.getUserId().equals(asset.getAssetLockStateUserId())) {
                                            ignoredAssetIds.add(asset.getAssetId());
                                        } else if (!securitySession.isSystemAdministrator()
                                                && asset.getAccessControlDescriptor() != null
                                                && (!asset.getAccessControlDescriptor()
                                                .hasPermission("text.securityPolicy.permission.ContentEditPermission")
                                                || !asset.getAccessControlDescriptor()
                                                .hasPermission("text.securityPolicy.permission.MetaDataEditPermission"))) {
                                            ignoredAssetIds.add(asset.getAssetId());
                                        } else {
                                            TeamsIdentifier originalAssetId = asset.getOriginalAssetId();
                                            WorkspaceFileData workspaceFileData = workspaceFileDataMap.get(originalAssetId);
                                            filteredWorkspaceDataList.add(workspaceFileData);
                                        }
                                        // Every non-null returned asset is recorded, whether it
                                        // was kept or ignored, so the loop below can detect
                                        // requested ids that retrieval did not return.
                                        assetIdList.add(asset.getAssetId());
                                    }
                                }
                            }

                            // Example: requesting [A3,B1] when only A3 comes back adds B1 to the
                            // ignored ids.
                            for (AssetIdentifier assetIdentifier : assetIds) {
                                if (!assetIdList.contains(assetIdentifier)) {
                                    ignoredAssetIds.add(assetIdentifier);
                                }
                            }

                            // Ignored ids are logged and removed from the old-version list.
                            // ignoredCheckInAssetIds is written only when at least one asset was
                            // ignored.
                            if (ignoredAssetIds != null && ignoredAssetIds.size() > 0) {
                                for (AssetIdentifier assetId : ignoredAssetIds) {
                                    log.warn("Asset " + assetId.asString() + " is deleted or locked or user does not have permissions. So, asset is not retrieved from workspace");
                                }

                                assetIds.removeAll(ignoredAssetIds);
                                oldVersionAssetIds.removeAll(ignoredAssetIds);
                                ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
                                listContextWrapper.setListData(ignoredAssetIds);
                                setDataToContext("ignoredCheckInAssetIds", listContextWrapper, jobContext);
                            }

                        }
                    }

                    // Staging runs only if at least one file survived filtering; otherwise no
                    // import job is created and taskResult stays null.
                    if (filteredWorkspaceDataList != null && filteredWorkspaceDataList.size() > 0) {
                        ListContextWrapper<WorkspaceFileData> listContextWrapper = new ListContextWrapper<WorkspaceFileData>();
                        listContextWrapper.setListData(filteredWorkspaceDataList);

                        setDataToContext("filteredVersionDataList", listContextWrapper, jobContext);

                        // The import job is created first because its root content directory is
                        // the staging destination. It is stored under {checkInImportJob}, which is
                        // separate from the {importJob} key used by the new-files path.
                        CreateImportJobTask createImportJobTask = new CreateImportJobTask();
                        ImportJob importJob = createImportJobTask.execute(getTaskRequest(), securitySession).getResultObject();
                        StageContentFromWorkspaceTask stageContentFromWorkspaceTask = new StageContentFromWorkspaceTask(toolId, workspaceId,
                                importJob.getRootContentDirectory(), filteredWorkspaceDataList);
                        taskResult = stageContentFromWorkspaceTask.execute(getTaskRequest(), securitySession);
                        setDataToContext("{checkInImportJob}", importJob, jobContext);
                    }
                }
            } else if (fileCategory != null && fileCategory.equals("NEW_FILES")) {
                log.debug("Staging new files content into working area.");
                // There is only a null check here, so an empty new-file list still creates an
                // import job and runs the staging task.
                if (groupedWorkspaceFiles.getNewFileList() != null) {
                    CreateImportJobTask createImportJobTask = new CreateImportJobTask();
                    ImportJob importJob = createImportJobTask.execute(getTaskRequest(), securitySession).getResultObject();
                    StageContentFromWorkspaceTask stageContentFromWorkspaceTask = new StageContentFromWorkspaceTask(toolId, workspaceId,
                            importJob.getRootContentDirectory(), groupedWorkspaceFiles.getNewFileList());
                    taskResult = stageContentFromWorkspaceTask.execute(getTaskRequest(), securitySession);
                    setDataToContext("{importJob}", importJob, jobContext);
                }
            }


            // Wraps whatever file infos the staging task returned, for either category.
            if (taskResult != null) {
                ListContextWrapper<WorkspaceFileInfo> listContextWrapper = new ListContextWrapper<WorkspaceFileInfo>();
                listContextWrapper.setListData(taskResult.getResultObject());
                setDataToContext("{workspaceFileInfos}", listContextWrapper, jobContext);
            }

        } else {
            // Thrown whatever fileCategory is set to, whenever grouped workspace files are absent
            // from the context.
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_DOWNLOAD_CONTENTS_FAILED, "Grouped workspace files are null");
        }

        log.trace("<<executeBaseStep");
        return StepStatus.COMPLETED;
    }

    public String getFileCategory() {
        return fileCategory;
    }

    /**
     * Expected values are exactly "NEW_VERSIONS" or "NEW_FILES"; any other value makes the step
     * stage nothing.
     */
    public void setFileCategory(String fileCategory) {
        this.fileCategory = fileCategory;
    }
}

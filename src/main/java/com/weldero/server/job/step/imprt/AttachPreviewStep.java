/*
 * Runs one configured transformer on one staged file for the first asset in a job-context asset
 * list. It reads the asset list, staging directory and file name from the job context and loads
 * that asset's entity with content info. If needed, it renames the staged file to an ASCII name
 * first. It then builds a TransformationJobData around the file and hands it, with the entity, to
 * PerformAssetImportTransformationTask. The transformer id and the asset list key must be set
 * through the setters before execute runs.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.io.FileUtils;
import com.eldanex.content.ContentData;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.PerformAssetImportTransformationTask;
import com.eldanex.server.transformer.TransformationUtil;
import com.eldanex.transformer.TransformationJobData;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.transform.BaseTransformerStep;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachPreviewStep extends BaseTransformerStep {
    private static final Log log = LogFactory.getLog(AttachPreviewStep.class);

    /**
     * transformerId is wrapped in a TeamsIdentifier as the transformer to run; assetIds is a
     * context key expression that must resolve to a ListContextWrapper.
     */
    private String transformerId;
    private String assetIds;

    @Override
    protected StepStatus execute(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.debug(">>executeBaseStep");

        final List<AssetIdentifier> assetIds = ((ListContextWrapper) getDataFromContext(getAssetIds(), jobContext)).getListData();
        // Only the first asset is processed; a null or empty list gives null here, and the step
        // then reports FAILED.
        final AssetIdentifier assetId = (assetIds != null && assetIds.size() > 0) ? assetIds.get(0) : null;
        final String stagingDirectoryLocation = (String) getDataFromContext("{stagingDirectory}", jobContext);
        final File stagingDir = new File(stagingDirectoryLocation);
        // The working dir is the staging dir's parent, so for a staging location "/w/job/stage"
        // the transformation works in "/w/job".
        final File workingDir = new File(stagingDirectoryLocation).getParentFile();
        final String fileName = (String) getDataFromContext("{fileName}", jobContext);
        final String jobType = (String) jobData.getJobParameters().get("jobType");
        final Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");

        // The context reads above run before this check, so a missing asset still reports FAILED
        // rather than throwing.
        if (assetId == null) {
            return StepStatus.FAILED;
        }

        final AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
        dataRequest.setLoadAssetContentInfo(true);
        dataRequest.setLoadPreviewAndSynopsis(true, false);
        AssetEntity assetEntity = TransformationUtil.retrieveAsset(assetId.asString(), dataRequest, getTaskRequest(), securitySession);

        final TransformationJobData transformationJobData = new TransformationJobData();
        transformationJobData.setTransformerId(new TeamsIdentifier(transformerId));

        final ContentData transformContent = new ContentData();
        transformContent.setDataSource(ContentData.ContentDataSource.FILE);

        // Stays empty when no rename happens; otherwise it holds one entry from the original
        // absolute path to the renamed absolute path.
        final Map<String, String> originalToRenamedNames = new HashMap<>();

        final File file = new File(stagingDir, fileName);
        // The file is moved on disk, so the transformer reads the renamed file and the original
        // path no longer exists; any move failure aborts the step as FILE_MOVE_FAILED.
        if (isRenameRequired(file.getName())) {
            String newName = generateAsciiFileName(file.getName());

            final File renamedFile = new File(file.getParentFile(), newName);

            try {
                FileUtils.moveFile(file, renamedFile, false);
            } catch (Exception e) {
                throw new BaseTeamsException(ErrorCode.COMMON.FILE_MOVE_FAILED, "Unable to rename content files before transformation", e);
            }

            originalToRenamedNames.put(file.getAbsolutePath(), renamedFile.getAbsolutePath());
            transformContent.setFile(renamedFile);
        } else {
            transformContent.setFile(file);
        }
        transformationJobData.setTransformContent(transformContent);
        transformationJobData.setJobInstanceId(jobData.getJobInstanceId());
        transformationJobData.setWorkingDir(workingDir);
        transformationJobData.setJobType(jobType);
        transformationJobData.setOtmmJobId(otmmJobId);
        // Asks that no further transformation in a chain follow this one.
        transformationJobData.setContinueTransformationChain(false);
        // The mapping travels with the job data so the original file name can be recovered from
        // the renamed path.
        transformationJobData.setOriginalToRenamedFiles(originalToRenamedNames);

        final PerformAssetImportTransformationTask assetImportTask = new PerformAssetImportTransformationTask(transformationJobData, assetEntity, true);
        // The step reports COMPLETED as soon as this call returns without an exception.
        assetImportTask.execute(getTaskRequest(), securitySession);

        log.debug("<<executeBaseStep");

        return StepStatus.COMPLETED;
    }

    public String getTransformerId() {
        return transformerId;
    }

    public void setTransformerId(String transformerId) {
        this.transformerId = transformerId;
    }

    public String getAssetIds() {
        return assetIds;
    }

    public void setAssetIds(String assetIds) {
        this.assetIds = assetIds;
    }
}

/*
 * Submits the first master file of an asset for rollover generation and finishes in a single pass.
 * It reads the job parameters and context values, renames a master file whose name cannot be
 * encoded in ASCII, creates a fresh working directory under the configured transcode target path,
 * and builds the transformation job data. It then loads the asset and submits everything through
 * SubmitVideoForRolloverTask. The resulting transcode job id and working directory are stored in
 * the context for later steps. An ERROR status from the submission fails the step; otherwise a
 * completion flag is set.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentData;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.task.SubmitVideoForRolloverTask;
import com.eldanex.transformer.AssetTransformationElement;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeUtil;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Submits the master video of an asset for rollover content generation. The rollover content is
 * generated in a new subdirectory of the configured video transcode target path. Master files whose
 * names are not ASCII are renamed before submission.
 * 
 * The input provided for this step from the context
 * 
 * assetId : the asset to generate rollover content for.
 * 
 * assetTransformationElementList : the first element has the master file location.
 * 
 * otmmJobId : main job id
 * 
 * transformerId : the transformer to be used for video rollover content generation
 * 
 */
public class SubmitForRolloverContentStep extends AbstractBaseStep {

    /**
     * Configured transformer identifier; it is wrapped in a TeamsIdentifier for each submission.
     */
    private String transformerId;

    private static final Log log = LogFactory.getLog(SubmitForRolloverContentStep.class);

    public SubmitForRolloverContentStep() {

    }

    @Override
    public StepStatus executeBaseStep(final JobData jobData, final JobContext jobContext, final SecuritySession securitySession) throws BaseTeamsException {
        log.debug(">>execute()");

        TaskRequest taskRequest = getTaskRequest();
        // The job type falls back to the jobClass parameter when jobType is absent.
        String jobType = (String) jobData.getJobParameters().get("jobType");
        if (jobType == null) {
            jobType = (String) jobData.getJobParameters().get("jobClass");
        }
        Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");
        String assetId = (String) getDataFromContext("{assetId}", jobContext);
        Long jobInstanceId = jobData.getJobInstanceId();
        ListContextWrapper<AssetTransformationElement> assetTransformElmList = (ListContextWrapper<AssetTransformationElement>) getDataFromContext(
                "{assetTransformationElementList}", jobContext);

        List<AssetTransformationElement> assetList = assetTransformElmList.getListData();

        // Only the first element is used, so an empty list throws IndexOutOfBoundsException here.
        AssetTransformationElement assetTransformElm = assetList.get(0);

        String masterFile = assetTransformElm.getMasterContentFilePath();
        String masterFileName = FilenameUtils.getName(masterFile);

        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
        // Only the file name part is tested for ASCII. When it fails, the path returned by
        // TranscodeUtil.renameToAsciiFileName replaces the master path used below.
        masterFile = !encoder.canEncode(masterFileName) ? TranscodeUtil.renameToAsciiFileName(assetId, masterFile) : masterFile;

        String targetPathStr = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting("VIDEO", "TRANSCODE", "TARGET_PATH"));

        // The job instance id and the current time make the directory name distinct per run. For
        // example, instance 42 gives "VideoTranscode-42-" followed by the epoch milliseconds.
        String subdirName = "VideoTranscode-" + jobInstanceId + '-' + System.currentTimeMillis();
        // Both the configured base path and the generated subdirectory name pass through the path
        // traversal checks before the File is built.
        File targetPath = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(targetPathStr),
                FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));

        // mkdirs returns false both on failure and when the directory already exists, and either
        // case aborts the step.
        if (!targetPath.mkdirs()) {
            throw new BaseTeamsException("Unable to create directory", targetPath.getAbsolutePath());
        }

        TransformationJobData transformationJobData = new TransformationJobData();
        transformationJobData.setTransformerId(new TeamsIdentifier(getTransformerId()));
        transformationJobData.setJobInstanceId(jobData.getJobInstanceId());
        transformationJobData.setOtmmJobId(otmmJobId);
        transformationJobData.setJobType(jobType);
        transformationJobData.setWorkingDir(targetPath);
        transformationJobData.setParentJobName((String) jobData.getJobParameters().get("parentJobName"));

        ContentData transformContent = new ContentData();
        transformContent.setDataSource(ContentData.ContentDataSource.FILE);
        transformContent.setFile(new File(masterFile));
        transformationJobData.setTransformContent(transformContent);

        // The asset is loaded before submission because the rollover task takes it along with the
        // job data.
        Asset asset = retrieveAsset(assetId, taskRequest, securitySession);

        // submit the master file for rollover content generation
        SubmitVideoForRolloverTask rolloverTask = new SubmitVideoForRolloverTask(transformationJobData, asset);
        TaskResult<VideoTranscodeJob> rolloverTaskResult = rolloverTask.execute(taskRequest, securitySession);

        VideoTranscodeJob videoTranscodeJob = rolloverTaskResult.getResultObject();

        // keep the jobId and the workingDir in the job context
        jobContext.getData().put("transcodeJobId", videoTranscodeJob.getJobId());
        // The working directory is stored here as a File object rather than a path string.
        jobContext.getData().put("workingDir", targetPath);
        // The step fails only when the submitted job's status equals ERROR, ignoring case. Even
        // then, the job id and directory have already been written to the context above.
        if (VideoConstants.VideoTranscodeStatus.ERROR.name().equalsIgnoreCase(videoTranscodeJob.getStatus())) {
            return StepStatus.FAILED;
        }

        // This flag is set only after a non-error submission.
        setDataToContext("submitForRolloverContentStep", new Boolean(true), jobContext);

        log.debug("<<execute()");

        // Unlike a resumable step, this one completes immediately after submitting and does not
        // wait for the rollover job to finish.
        return StepStatus.COMPLETED;
    }

    public String getTransformerId() {
        return transformerId;
    }

    public void setTransformerId(String transformerId) {
        this.transformerId = transformerId;
    }

    /**
     * Loads the asset together with its content info and preview data. When the task returns a
     * null or empty array, it returns a new Asset that carries only the given identifier, so the
     * submission still receives an asset.
     */
    private Asset retrieveAsset(String assetId, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
        dataRequest.setLoadAssetContentInfo(true);
        dataRequest.setLoadPreviewAndSynopsis(true, false);

        AssetIdentifier[] assetIdArray = new AssetIdentifier(assetId).asAssetIdArray();
        RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(assetIdArray, dataRequest);
        TaskResult<AssetEntity[]> result = retrTask.execute(request, session);

        // fall back to a bare asset with the given id if it could not be retrieved
        AssetEntity[] assetEntities = result.getResultObject();
        return assetEntities != null && assetEntities.length > 0 ? assetEntities[0].getAsset() : new Asset(new AssetIdentifier(assetId));
    }

}

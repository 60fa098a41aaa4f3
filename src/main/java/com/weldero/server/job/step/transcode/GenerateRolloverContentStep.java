package com.weldero.server.job.step.transcode;

import com.eldanex.asset.Asset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.TransformationUtil;
import com.eldanex.server.video.task.SubmitVideoForRolloverTask;
import com.eldanex.transformer.AssetTransformationElement;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoTranscodeJob;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.transform.BaseTransformerStep;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Submits the master video of an asset for rollover content generation. This step is resumable: it
 * returns STOP after submitting the video and completes when it is resumed.
 * 
 * If the asset already has rollover content, the step is skipped unless the parent job is a
 * retranscode job.
 * 
 * The input provided for this step from the context
 * 
 * assetTransElement : has the master file location.
 * 
 * targetPath : the working directory for the rollover content.
 * 
 * parentJobType : the type of the parent job.
 * 
 * transformerId : the transformer to be used for video rollover content generation
 * 
 */
public class GenerateRolloverContentStep extends BaseTransformerStep {

    private String transformerId;

    private static final Log log = LogFactory.getLog(GenerateRolloverContentStep.class);

    public GenerateRolloverContentStep() {

    }

    @Override
    protected StepStatus execute(final JobData jobData, final JobContext jobContext, final SecuritySession securitySession) throws BaseTeamsException {
        log.debug(">>execute()");

        // A true flag means the step is being resumed after a submission. The flag is reset so
        // that a later run of the same context submits again.
        Boolean generateRolloverStep = (Boolean) getDataFromContext("{generateRolloverStep}", jobContext);

        if (generateRolloverStep != null && generateRolloverStep) {
            setDataToContext("generateRolloverStep", Boolean.FALSE, jobContext);
            return StepStatus.COMPLETED;
        }
        TaskRequest taskRequest = getTaskRequest();

        Asset asset = TransformationUtil.retrieveAsset(assetId, buildLoadRequest(), getTaskRequest(), securitySession).getAsset();
        // check whether the rollover content is already available or not
        if (asset != null && asset.getRenditionContent() != null && asset.getRenditionContent().getVideoRolloverContent() != null) {
            // Existing rollover content is regenerated only when the parent job type equals the
            // configured Retranscode job type, compared case-insensitively. A null parent type
            // counts as not a retranscode job.
            String retranscodeJobType = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG", "DEFAULT_VIDEO_AUDIO", "Retranscode");
            String jobType = (String) getDataFromContext("{parentJobType}", jobContext);
            if (!retranscodeJobType.equalsIgnoreCase(jobType)) {
                log.info("Video rollover content already exists. So, skipping rollover content generation request.");
                return StepStatus.COMPLETED;
            }
        }

        Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");

        AssetTransformationElement assetTransElm = (AssetTransformationElement) getDataFromContext("{assetTransElement}", jobContext);
        String masterFileLocation = assetTransElm.getMasterContentFilePath();

        File masterFile = new File(masterFileLocation);

        // The existence check fails fast before anything is submitted.
        if (!masterFile.exists()) {
            throw new BaseTeamsException("Unable to find master file at the given location. ", masterFileLocation);
        }

        String targetPath = (String) getDataFromContext("{targetPath}", jobContext);

        TransformationJobData transformationJobData = new TransformationJobData();

        transformationJobData.setTransformerId(new TeamsIdentifier(getTransformerId()));
        transformationJobData.setJobInstanceId(jobData.getJobInstanceId());
        transformationJobData.setOtmmJobId(otmmJobId);
        // The job type is always the rollover job class, whatever the parent job's type.
        transformationJobData.setJobType(JobClass.ROLLOVER.getPrompt());
        transformationJobData.setWorkingDir(new File(targetPath));

        transformationJobData.setSubJobId((Long) jobData.getJobParameters().get("subJobId"));
        transformationJobData.setParentJobName((String) jobData.getJobParameters().get("parentJobName"));

        ContentData transformContent = new ContentData();
        transformContent.setDataSource(ContentData.ContentDataSource.FILE);
        transformContent.setFile(masterFile);
        transformationJobData.setTransformContent(transformContent);

        // submit the master file for rollover content generation
        SubmitVideoForRolloverTask rolloverTask = new SubmitVideoForRolloverTask(transformationJobData, asset);
        TaskResult<VideoTranscodeJob> rolloverTaskResult = rolloverTask.execute(taskRequest, securitySession);

        VideoTranscodeJob videoTranscodeJob = rolloverTaskResult.getResultObject();

        // keep the jobId and the workingDir in the job context
        jobContext.getData().put("transcodeJobId", videoTranscodeJob.getJobId());
        jobContext.getData().put("workingDir", targetPath);

        // On submission error the resume flag is left unset, so a later run would submit again.
        if (VideoConstants.VideoTranscodeStatus.ERROR.name().equalsIgnoreCase(videoTranscodeJob.getStatus())) {
            return StepStatus.FAILED;
        }

        // Returning STOP waits for the rollover job. The flag set here makes the resumed run
        // complete immediately.
        setDataToContext("generateRolloverStep", new Boolean(true), jobContext);

        log.debug("<<execute()");

        return StepStatus.STOP;
    }

    public String getTransformerId() {
        return transformerId;
    }

    public void setTransformerId(String transformerId) {
        this.transformerId = transformerId;
    }

    /**
     * Rollover info must be loaded, otherwise getVideoRolloverContent would be empty and the skip
     * check above would never fire.
     */
    private static AssetDataLoadRequest buildLoadRequest() {
        log.trace(">>buildLoadRequest()");
        AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
        dataRequest.setLoadAssetContentInfo(true);
        dataRequest.setLoadPreviewAndSynopsis(true, false);
        dataRequest.setLoadVideoRolloverInfo(true);

        log.trace("<<buildLoadRequest()");
        return dataRequest;
    }
}

/*
 * Runs as a resumable job step in two passes. On the first pass it loads the transcode job named
 * by transcodeJobId from the context, finds that job's proxy file in its target directory, and
 * submits the file to the video metadata transformer for import against the asset. It then stores
 * a resume flag and the returned transformation id in the context and returns STOP. When resumed
 * with the flag set, it loads the transformation's details by that id. A status containing "error"
 * deletes the staging directory and throws with the response details; any other status completes
 * the step.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.content.ContentData;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.eldanex.video.VideoTranscodeJob;
import com.weldero.job.JobContext;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.job.step.transform.BaseTransformerStep;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extracts the metadata from the proxy and adds it to the asset
 */
public class ExtractVideoProxyMetadataStep extends BaseTransformerStep {

    /**
     * Fixed identifier of the metadata transformer, used both to tag the submitted job data and to
     * look up the transformer entity.
     */
    private TeamsIdentifier transformerId = new TeamsIdentifier("ELDANEX.TRANSFORMER.VIDEO METADATA");

    private static final Log log = LogFactory.getLog(ExtractVideoProxyMetadataStep.class);

    /**
     * Submits the video proxy for metadata extraction and stops; when resumed, completes on success
     * or cleans up the staging directory and fails.
     */
    @Override
    protected StepStatus execute(final JobData jobData, final JobContext jobContext, final SecuritySession securitySession) throws BaseTeamsException {
        log.debug(">>execute()");

        // A null or false flag means this is the first pass, so control falls through to the
        // submission code below.
        Boolean extractVideoProxyMetadataStep = (Boolean) getDataFromContext("{extractVideoProxyMetadataStep}", jobContext);

        // The step is resumed after the extraction was submitted: check whether the transformation
        // succeeded or failed.
        if (extractVideoProxyMetadataStep != null && extractVideoProxyMetadataStep) {
            String targetPath = null;
            TransformationJobDetails jobDetails = null;
            boolean deleteStagingArea = false;
            try {
                // This is the id stored at the end of the first pass from the transformer's submit
                // response.
                String dmtsJobId = (String) jobContext.getData().get("proxyMetadataTransformationId");
                jobDetails = TransformerStorageManager.getInstance().retrieveTransformationJobDetailsByJobId(dmtsJobId, getTaskRequest().getStorageContext());
                // The status is matched case-insensitively on the substring "error", so any status
                // containing that word counts as a failure.
                if (jobDetails.getStatus().toLowerCase().contains("error")) {
                    deleteStagingArea = true;
                } else {
                    return StepStatus.COMPLETED;
                }
            } finally {
                // The finally block runs on both outcomes, but only the failure path sets the
                // flag. If the lookup itself throws, the flag is still false, so that exception
                // propagates and the directory is kept.
                if (deleteStagingArea) {
                    // The transformation failed, so the staging directory is removed.
                    targetPath = (String) getDataFromContext("{targetPath}", jobContext);

                    // now remove the targetPath directory
                    try {
                        // The directory is deleted before the exception is thrown, so a failed
                        // extraction leaves no staged files behind. A failed delete is only
                        // logged, and the failure exception below is still raised.
                        FileUtils.deleteDirectory(new File(targetPath));
                    } catch (IOException e) {
                        log.error("Error while cleaning up the video staging directory" + e);
                    }

                    // construct an exception from the dmts response
                    TransformationJobResponse jobResponse = JacksonSerializationUtil.deserializeString(jobDetails.getTransformationResponse(),
                            new TransformationJobResponse());

                    // The error details come from the status in the transformer's stored JSON
                    // response, which is deserialized just above.
                    throw new BaseTeamsException(ErrorCode.VIDEO.EXTRACT_METADATA_FAILED, jobResponse.getStatus().getDetails());

                }
            }
        }

        File proxyFile = null;
        String transcodeJobId = (String) getDataFromContext("{transcodeJobId}", jobContext);

        // The job type falls back to the jobClass parameter when jobType is absent, and it is
        // passed on unchanged to the transformer.
        String jobType = (String) jobData.getJobParameters().get("jobType");
        if (jobType == null) {
            jobType = (String) jobData.getJobParameters().get("jobClass");
        }

        // retrieve the transcodejob

        RetrieveTranscodeJobTask task = new RetrieveTranscodeJobTask(transcodeJobId);

        VideoTranscodeJob job = task.execute(getTaskRequest(), securitySession).getResultObject();

        // The target directory and output file name both come from the transcode job's request;
        // the proxy is searched for there.
        String targetPath = job.getJobRequest().getTargetPath();

        String outputFileName = job.getJobRequest().getOutputFileName();
        String renamedFileName = outputFileName;

        // The map goes from original file names to their renamed forms. If a renamed entry's base
        // name equals the output name, the original base name is also accepted when matching the
        // proxy. For example, with {"Café.mov" -> "asset1.mov"} and output name "asset1", files
        // named "Café.*" also match.
        MapContextWrapper<String> mapWrapper = (MapContextWrapper<String>) getDataFromContext("{originalToRenamedFiles}", jobContext);

        if (mapWrapper != null && mapWrapper.getMapData() != null && !mapWrapper.getMapData().isEmpty()) {
            Map<String, String> originalToRenamedFiles = mapWrapper.getMapData();

            for (String originalName : originalToRenamedFiles.keySet()) {
                String originalBaseName = FilenameUtils.getBaseName(originalName);
                String renamedBasename = FilenameUtils.getBaseName(originalToRenamedFiles.get(originalName));
                if (renamedBasename.equals(outputFileName)) {
                    renamedFileName = originalBaseName;
                    break;
                }
            }
        }

        // A final copy is needed because the anonymous filter below captures it.
        final String renamedFileBaseName = renamedFileName;

        // find the proxy file in the target directory, skipping image files
        File[] files = new File(targetPath).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String fileBaseName = FilenameUtils.getBaseName(name);
                String fileExt = FilenameUtils.getExtension(name).toUpperCase();
                // A file is accepted when its base name matches either candidate name and it is
                // not a GIF, JPG or JPEG image. For example, "asset1.mp4" passes and "asset1.jpg"
                // is rejected.
                if ((fileBaseName.equals(outputFileName) || fileBaseName.equals(renamedFileBaseName)) && !fileExt.equalsIgnoreCase("GIF")
                        && !fileExt.equalsIgnoreCase("JPG") && !fileExt.equalsIgnoreCase("JPEG")) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the path is not a readable directory. In that case, or when
        // nothing matches, the proxy file stays null. When several files match, the first one in
        // listing order is used.
        if (files != null && files.length > 0) {
            proxyFile = files[0];
        }

        ContentData proxyContent = new ContentData();
        proxyContent.setFile(proxyFile);

        TransformationJobData transformationJobData = new TransformationJobData();

        transformationJobData.setTransformerId(this.transformerId);
        transformationJobData.setWorkingDir(new File(targetPath));
        transformationJobData.setJobInstanceId(jobData.getJobInstanceId());
        // The proxy is submitted as non-master content.
        transformationJobData.setMaster(false);
        transformationJobData.setJobType(jobType);
        transformationJobData.setTransformContent(proxyContent);

        Long otmmJobId = (Long) jobData.getJobParameters().get("otmmJobId");
        transformationJobData.setOtmmJobId(otmmJobId);
        transformationJobData.setSubJobId((Long) jobData.getJobParameters().get("subJobId"));
        // When no parentJobName parameter is present, this job's own name is used as the parent
        // name.
        transformationJobData.setParentJobName(jobData.getJobParameters().get("parentJobName") != null ? (String) jobData.getJobParameters().get("parentJobName")
                : (String) jobData.getJobParameters().get("jobName"));

        RetrieveTransformerInfoEntityTask transformerTask = new RetrieveTransformerInfoEntityTask();
        transformerTask.setTransformerId(this.transformerId);

        TransformerInfoEntity transformerEntity = transformerTask.execute(getTaskRequest(), securitySession).getResultObject();

        // The cast requires the configured metadata transformer to be a RemoteImportTransformer;
        // any other type fails here with a ClassCastException.
        RemoteImportTransformer transformer = (RemoteImportTransformer) transformerEntity.getTransformer();

        ServerPluginResources resources = new ServerPluginResources(getTaskRequest().getStorageContext(), securitySession);

        // assetId is not declared in this class, so it comes from the base step.
        Asset asset = retrieveAsset(assetId, securitySession).getAsset();

        TransformationJobResponse transformerSubmitResponse = transformer.submitTransformationRequestForImport(transformationJobData, asset,
                transformerEntity.getTransformerInfo().getArguments(), resources);

        // These two values drive the resume branch at the top of the method on the next run.
        setDataToContext("extractVideoProxyMetadataStep", new Boolean(true), jobContext);
        setDataToContext("proxyMetadataTransformationId", transformerSubmitResponse.getJobId(), jobContext);

        log.debug("<<execute()");

        // STOP suspends the step until the job is resumed to check the extraction result.
        return StepStatus.STOP;
    }
}

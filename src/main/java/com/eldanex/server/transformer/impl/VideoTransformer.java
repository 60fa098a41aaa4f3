/*
 * Sends videos to a remote DMTS transcoding service for import and export jobs, and tracks each
 * job's state in a stored VideoTranscodeJob. Both submit paths build a VideoConfig from the job
 * data, the asset and the first transformer argument, hand it to the transcode service, and return
 * a response that carries only the transcode job id. The import response handler and the failure
 * handler later look up the stored job by id, set its status, error detail and end time, and save
 * it again. Export submission first creates a unique subdirectory under the working directory and
 * points the job data at it, so the export response handler reads the generated file from there.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.RemoteExportTransformer;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.server.video.task.CreateOrUpdateVideoTranscodeJobTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobTask;
import com.eldanex.server.video.task.RetrieveVideoDataTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;
import com.eldanex.video.transcode.services.VideoTranscodeServices;
import com.weldero.job.JobClass;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VideoTransformer is a class used for transforming Videos through DMTS
 */

public class VideoTransformer extends RemoteTransformer implements RemoteImportTransformer, RemoteExportTransformer {

    private static final Log log = LogFactory.getLog(VideoTransformer.class);


    /**
     * Marks the stored transcode job as ERROR, using the status details from the DMTS response and
     * the completion time from the job details, and saves it. It then deletes the job's target
     * directory. The job is looked up by the DMTS job id, so a job stored under that id must
     * already exist.
     */
    @Override
    public void handleTransformationFailure(TransformationJobDetails transJobDetails, TransformationJobData transformationJobData, TransformationJobResponse transformationJobResponse,
                                            Asset asset, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        String jobId = transJobDetails.getDmtsJobId();
        log.info("Handling transformation failure for the job with id:" + jobId);
        SecuritySession securitySession = serverPluginResources.getSecuritySession();
        TaskRequest taskReq = new TaskRequest(serverPluginResources.getStorageContext());

        TeamsTask task = new RetrieveTranscodeJobTask(jobId);
        VideoTranscodeJob videoTranscodeJob = (VideoTranscodeJob) task.execute(taskReq, securitySession).getResultObject();
        videoTranscodeJob.setStatus(VideoConstants.VideoTranscodeStatus.ERROR.name());
        videoTranscodeJob.setErrorDetail(transformationJobResponse.getStatus().getDetails());
        videoTranscodeJob.setEndTime(transJobDetails.getCompleteTime());
        CreateOrUpdateVideoTranscodeJobTask updateTask = new CreateOrUpdateVideoTranscodeJobTask(videoTranscodeJob);
        updateTask.execute(taskReq, securitySession);

        // this is to remove the folder
        String targetPath = videoTranscodeJob.getJobRequest().getTargetPath();
        try {
            // The stored target path passes through the traversal check before it is handed to a
            // recursive delete.
            targetPath = FilenameConflictUtils.verifyFilePathForDataTraversal(targetPath);
            log.debug("Deleting the target path directory:" + targetPath);
            FileUtils.deleteDirectory(new File(targetPath));
         }
        catch (IOException e) {
            // A failed delete is only logged, so the job stays recorded as ERROR even if the
            // folder is left behind.
            log.warn("Error deleting folder:" + ExceptionUtils.getFullStackTrace(e));
        }
    }

    /**
     * Parses the raw JSON response string s and finds the stored job by the response's job id. The
     * job is set to ERROR with the response details when the status code is ResponseError in any
     * letter case, and to COMPLETED otherwise. It then records the output file name from the
     * transcode result, stamps the end time with the current time and saves the job.
     */
    @Override
    public void processTransformationResponseForImport(String s, TransformationJobData transformationJobData, AssetEntity assetEntity, List<TransformerArgument> list, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        log.trace(">>processTransformationResponseForImport()");
        TransformationJobResponse response = JacksonSerializationUtil.deserializeString(s, new TransformationJobResponse());
        TaskRequest request = new TaskRequest(serverPluginResources.getStorageContext());
        SecuritySession securitySession = serverPluginResources.getSecuritySession();
        String status = response.getStatus().getCode();
        String jobId = response.getJobId();
        RetrieveTranscodeJobTask task = new RetrieveTranscodeJobTask(jobId);
        TaskResult<VideoTranscodeJob> result = task.execute(request, securitySession);
        VideoTranscodeJob videoTranscodeJob = result.getResultObject();

        // setting the status according to the job status in DMTS
        if (status.equalsIgnoreCase("ResponseError")) {
            videoTranscodeJob.setStatus(VideoConstants.VideoTranscodeStatus.ERROR.name());
            String errorDetail = response.getStatus().getDetails();
            videoTranscodeJob.setErrorDetail(errorDetail);
        } else {
            videoTranscodeJob.setStatus(VideoConstants.VideoTranscodeStatus.COMPLETED.name());
        }

        // Only operation results tagged TRANSCODE are kept, and the next statement takes the first
        // of them; with none, transcodeResult is null and the output name stays unchanged.
        List<TransformationResult> operationResultList = response.getOperationResults().stream()
                .filter(operation -> TransformationTag.TRANSCODE.value.equals(operation.getTag())
                        || TransformationTag.TRANSCODE.value.equals(operation.getTag()))
                .collect(Collectors.toList());
        TransformationResult transcodeResult = operationResultList.stream()
                .filter(operation -> TransformationTag.TRANSCODE.value.equals(operation.getTag()))
                .findFirst().orElse(null);

        if (transcodeResult != null) {
            List<Rendition> renditionList = transcodeResult.getRenditions();
            String renditionHref = (renditionList != null && !renditionList.isEmpty()) ? renditionList.get(0).getHref() : null;
            // The file name is the text after the last slash, so "a/b/video_720.mp4" gives
            // "video_720.mp4". An href with no slash is kept whole, because lastIndexOf returns -1
            // and the substring starts at 0.
            String transcodedFileName = (renditionHref != null) ? renditionHref.substring(renditionHref.lastIndexOf("/") + 1, renditionHref.length()) : renditionHref;

            TranscodeJobRequest transcodeJobRequest = videoTranscodeJob.getJobRequest();
            // A job with no stored request gets a new one, so the output name has a place to go;
            // it is attached to the job below.
            if (transcodeJobRequest == null) {
                transcodeJobRequest = new TranscodeJobRequest();
            }

            // getBaseName removes the extension, so "video_720.mp4" becomes "video_720". Without a
            // rendition the name is null, and getBaseName returns null for it.
            transcodeJobRequest.setOutputFileName(FilenameUtils.getBaseName(transcodedFileName));
            videoTranscodeJob.setJobRequest(transcodeJobRequest);
        }

        // set the job end time
        videoTranscodeJob.setEndTime(new Date(System.currentTimeMillis()));

        // update the job
        CreateOrUpdateVideoTranscodeJobTask updateTask = new CreateOrUpdateVideoTranscodeJobTask(videoTranscodeJob);
        // The save runs whether or not a transcode result was found, so the status and end time
        // are always stored.
        updateTask.execute(request, securitySession);
        log.trace("<<processTransformationResponseForImport()");
    }

    /**
     * Import submission passes the IMPORT job class prompt as the job type and uses the working
     * directory as it is.
     */
    @Override
    public TransformationJobResponse submitTransformationRequestForImport(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> list, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        log.trace(">>submitTransformationRequestForImport()");
        TransformationJobResponse response = submitVideoForTranscode(transformationJobData, asset, list, JobClass.IMPORT.getPrompt(), serverPluginResources);
        log.trace("<<submitTransformationRequestForImport()");
        return response;
    }

    /**
     * Gathers the source file, user, job identifiers, video data and path properties into a
     * VideoConfig and submits it. Any exception, including a BaseTeamsException thrown by the
     * tasks, is wrapped as TRANSFORMATION_SUBMIT_FAILED, and the original is kept as the cause.
     */
    private TransformationJobResponse submitVideoForTranscode(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> list, String jobType, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        try {
            VideoConfig videoConfig = new VideoConfig();
            // The transform content's file is the only entry in the source file list.
            String fileName = transformationJobData.getTransformContent().getFile().getAbsolutePath();
            List<String> filenames = new ArrayList<>();
            filenames.add(fileName);
            String loginId = serverPluginResources.getSecuritySession().getLoginName();
            String jobInstanceId = String.valueOf(transformationJobData.getJobInstanceId());

            //retrieving the videodata
            TaskRequest request = new TaskRequest(serverPluginResources.getStorageContext());
            log.debug("retrieving the video data for asset with id " + asset.getAssetId().toString());
            RetrieveVideoDataTask task = new RetrieveVideoDataTask(asset.getAssetId());
            // The asset's stored video data travels with the config, so the lookup must succeed
            // before anything is submitted.
            VideoData data = task.execute(request, serverPluginResources.getSecuritySession()).getResultObject();
            videoConfig.setAssetId(asset.getAssetId());
            videoConfig.setSrcFileNames(filenames);
            // Only the first transformer argument's default value is used as the transcode
            // setting. With an empty list, get(0) throws, and the catch below turns that into a
            // submit failure.
            videoConfig.setTranscodeJob(list.get(0).getDefaultValue());
            videoConfig.setUserId(loginId);
            videoConfig.setJobInstanceId(jobInstanceId);
            videoConfig.setTransformerInstanceId(transformationJobData.getTransformerId());
            videoConfig.setJobType(jobType);
            videoConfig.setVideoData(data);
            videoConfig.setOtmmJobId(String.valueOf(transformationJobData.getOtmmJobId()));
            videoConfig.setSubJobId(transformationJobData.getSubJobId());
            videoConfig.setParentJobName(transformationJobData.getParentJobName());
            // additionalProperties is a semicolon-separated list of key=value pairs that starts
            // with externalId. With transformation id T1, the branch below extends it to
            // "externalId=T1;TargetPath=<working dir>;UploadUrl=<relative working
            // dir>;DownloadUrl=<relative source file>".
            videoConfig.setAdditionalProperties("externalId=" + transformationJobData.getTransformationId());
            videoConfig.setOriginalToRenamedFiles(transformationJobData.getOriginalToRenamedFiles());

            String targetPath = transformationJobData.getWorkingDir().getAbsolutePath();
            if (!StringUtils.isEmpty(targetPath)) {
                // Upload and download locations are converted by the inherited
                // getFileRelativePathForDMTS; the TargetPath entry keeps the absolute path.
                String uploadUrl = "UploadUrl=" + this.getFileRelativePathForDMTS(targetPath);
                targetPath = "TargetPath=" + targetPath;
                videoConfig.setAdditionalProperties(videoConfig.getAdditionalProperties() + ";" + targetPath);
                videoConfig.setAdditionalProperties(videoConfig.getAdditionalProperties() + ";" + uploadUrl);
                String downloadUrl = "DownloadUrl=" + this.getFileRelativePathForDMTS(transformationJobData.getTransformContent().getFile().getAbsolutePath());
                videoConfig.setAdditionalProperties(videoConfig.getAdditionalProperties() + ";" + downloadUrl);
            }

            String transcodeJobId = null;
            VideoTranscodeServices videoTranscodeServices = TranscodeService.getTranscodeClass();
            log.debug("submitting the video asset to DMTS for transcoding");
            // The id returned by the transcode service is the only field set on the response.
            transcodeJobId = videoTranscodeServices.submitVideoForTranscode(videoConfig, serverPluginResources.getSecuritySession());
            TransformationJobResponse transformationJobResponse = new TransformationJobResponse();
            transformationJobResponse.setJobId(transcodeJobId);
            log.trace("<<submitTransformationRequestForImport()");
            return transformationJobResponse;
        } catch (Exception e) {
            log.error("An error occured while submitting the request to DMTS for transcoding");
            throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_SUBMIT_FAILED, e.getMessage(), e);
        }
    }

    public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> list, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        return null;
    }

    public TransformationJobRequest prepareExportTransformationRequest(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> list, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        return null;
    }

    /**
     * Ignores the response object and takes the first entry listed in the working directory, which
     * the export submit path set to its per-run subdirectory. That file is renamed back to its
     * original name through the inherited renameGeneratedFileToOriginal, using the job's map of
     * original to renamed files.
     */
    @Override
    public ExportTransformationResult processTransformationResponseForExport(TransformationJobResponse transformationResponse, TransformationJobData transformationJobData, AssetEntity assetEntity, List<TransformerArgument> argList, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        ExportTransformationResult result = null;

        File generatedFile = null;
        File workingDir = transformationJobData.getWorkingDir();
        // listFiles returns null when the path is not a directory or cannot be read. Both that and
        // an empty directory make this method return null.
        File[] generatedFiles = workingDir.listFiles();
        if (generatedFiles != null && generatedFiles.length > 0) {
            generatedFile = generatedFiles[0];
            log.info("Generated file is:" + generatedFile.getAbsolutePath());
            result = new ExportTransformationResult(true);
            result.setTransformedMasterContentFile(renameGeneratedFileToOriginal(generatedFile, transformationJobData.getOriginalToRenamedFiles(), null, null));
        }

        return result;
    }

    /**
     * Creates a fresh subdirectory for this export, switches the job's working directory to it,
     * and then submits with the EXPORT job class prompt.
     */
    @Override
    public TransformationJobResponse submitTransformationRequestForExport(TransformationJobData transformationJobData, Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources) throws BaseTeamsException {
        log.trace(">>submitTransformationRequestForExport()");
        // The directory name joins asset id, job instance id and current millis, so asset A1,
        // instance 42 and millis 1000 give "vid-A1-42-1000". The timestamp keeps repeated exports
        // of the same asset and job instance apart.
        StringBuilder builder = new StringBuilder("vid-");
        builder.append(asset.getAssetId().asString())
                .append("-")
                .append(transformationJobData.getJobInstanceId())
                .append("-")
                .append(System.currentTimeMillis());

        //Create the export working directory in which the temp files for this export transformation will reside.
        File targetPath = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(transformationJobData.getWorkingDir()), builder.toString());
        Path tPath = targetPath.toPath();

        try {
            // createDirectories also creates missing parents and does not fail when the directory
            // already exists. Any other failure is rethrown as an export transformation failure.
            Files.createDirectories(tPath);
        } catch (Exception e) {
            throw new BaseTeamsException("message.error.export.transformation-failed", e.getMessage(), e);
        }
        // The working directory must be replaced before delegating, because
        // submitVideoForTranscode builds TargetPath and UploadUrl from it, and the export response
        // handler lists its files.
        transformationJobData.setWorkingDir(targetPath);
        TransformationJobResponse response = submitVideoForTranscode(transformationJobData, asset, argList, JobClass.EXPORT.getPrompt(), serverPluginResources);
        log.trace("<<submitTransformationRequestForExport()");
        return response;
    }
}

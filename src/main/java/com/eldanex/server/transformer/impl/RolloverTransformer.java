/*
 * Generates a video's rollover content during import by submitting one FFmpeg-typed transcode
 * operation through the RemoteTransformer superclass and tracking it as a stored
 * VideoTranscodeJob. Submission fills a VideoConfig from the job data and turns it back into job
 * data through VideoTransformationHelper. It builds the FFmpeg command from a system setting whose
 * input and output placeholders are replaced, and saves a job record once the remote side returns
 * an id. Response processing reads that record back by job id. It marks the record ERROR and saves
 * it, or marks it COMPLETED, saves the GIF rollover data and deletes the record. Afterwards it
 * removes the job's target directory when one is known.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.BaseTranscodeParams;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.server.video.task.CreateOrUpdateVideoTranscodeJobTask;
import com.eldanex.server.video.task.DeleteTranscodeJobTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobTask;
import com.eldanex.server.video.task.SaveVideoRolloverDataTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoRolloverData;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;
import com.eldanex.video.transcode.helper.VideoTransformationHelper;
import com.weldero.job.JobClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a Video Transformer which submits an FFmpeg transcode job to generate the rollover content of a video.
 */
public class RolloverTransformer extends RemoteTransformer implements RemoteImportTransformer  {

	private static final Log log = LogFactory.getLog(RolloverTransformer.class);
	
	/**
	 * Passed to the VideoConfig as its transcode job value.
	 */
	private static final String TRANSCODE_JOB = "VIDEO_TRANSCODE_JOB";
	/**
	 * Appended to the output base name both when the target path is built in getRolloverParams and
	 * when the finished file is located, so the two places always agree; "clip" becomes
	 * "clip.GIF".
	 */
	private static final String ROLLOVER_EXTENSION = ".GIF";

	/**
	 * Nothing is stored, and the superclass initialize is not called.
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		
	}

	@Override
	public TransformationJobResponse submitTransformationRequestForImport(com.eldanex.transformer.TransformationJobData transformationJobData, com.eldanex.asset.Asset asset,
			List<com.eldanex.transformer.TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {

		// The returned job id is the one recorded by CreateOrUpdateVideoTranscodeJobTask; a remote
		// submission that returns no id fails with an exception.
		TransformationJobResponse jobResponse = new TransformationJobResponse();

        // Filled in by submitForRolloverVideo and getRolloverParams and saved inside the job
        // record; response processing later takes the output name and target path from it.
        TranscodeJobRequest request = new TranscodeJobRequest();

        VideoConfig videoConfig = new VideoConfig();

		log.trace(">>submitTransformationRequestForImport()");

        try {
        	// The single source path, wrapped in a one-element list because the config takes a
        	// list of source names.
        	String fileName = transformationJobData.getTransformContent().getFile().getAbsolutePath();

			// Wrap the original source file name in a list
        	List<String> fileNameList = new ArrayList<>();
			fileNameList.add(fileName);

        	SecuritySession session = resources.getSecuritySession();
        	// The login name becomes the config's user id and later the request's user login name.
        	String loginId = session.getLoginName();

        	String jobInstanceId = String.valueOf(transformationJobData.getJobInstanceId());

            videoConfig.setAssetId(asset.getAssetId());
            videoConfig.setSrcFileNames(fileNameList);
            videoConfig.setUserId(loginId);
            videoConfig.setJobInstanceId(jobInstanceId);
            videoConfig.setOtmmJobId(String.valueOf(transformationJobData.getOtmmJobId()));
            videoConfig.setTranscodeJob(TRANSCODE_JOB);
            videoConfig.setTransformerInstanceId(transformationJobData.getTransformerId());
            videoConfig.setJobType(JobClass.ROLLOVER.getPrompt());
            // Yields "TargetPath=" followed by the absolute working directory path.
            videoConfig.setAdditionalProperties("TargetPath=" + (transformationJobData.getWorkingDir().getAbsolutePath()));
            videoConfig.setOriginalToRenamedFiles(transformationJobData.getOriginalToRenamedFiles());
		    videoConfig.setSubJobId(transformationJobData.getSubJobId());
            videoConfig.setParentJobName(transformationJobData.getParentJobName());

        	String transcodeJobId =  submitForRolloverVideo(videoConfig, request, resources, session);

            jobResponse.setJobId(transcodeJobId);
        }catch (Exception e) {
        	log.error("An error occured while submitting the request to DMTS for transcoding");
            // Every failure, including the IllegalStateException thrown when no job id comes back,
            // is rethrown as TRANSFORMATION_SUBMIT_FAILED with the original message and cause.
            throw new BaseTeamsException(ErrorCode.TRANSFORMATION.TRANSFORMATION_SUBMIT_FAILED,e.getMessage(),e);
        }
		log.trace("<<submitTransformationRequestForImport()");
        return jobResponse;
	}

	@Override
	public void processTransformationResponseForImport(String transformationResponse, TransformationJobData transformationJobData,
			AssetEntity asset, List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>processTransformationResponseForImport()");

		VideoTranscodeJob videoTranscodeJob = null;

		try {
	        // The response arrives as a JSON string, and its status code and job id drive the rest
	        // of this method.
	        TransformationJobResponse response = JacksonSerializationUtil.deserializeString(transformationResponse, new TransformationJobResponse());

	        TaskRequest request = new TaskRequest(resources.getStorageContext());
	        SecuritySession securitySession = resources.getSecuritySession();
	        String status = response.getStatus().getCode();
	        String jobId = response.getJobId();

	        // The record is looked up by the job id from the response, which must equal the remote
	        // id stored at submission.
	        RetrieveTranscodeJobTask task = new RetrieveTranscodeJobTask(jobId);
			TaskResult<VideoTranscodeJob> result = task.execute(request, securitySession);
			videoTranscodeJob = result.getResultObject();

			// Only the status code "ResponseError", in any case, counts as failure; any other code
			// is handled as completion.
			if (status.equalsIgnoreCase("ResponseError")) {
				videoTranscodeJob.setStatus(VideoConstants.VideoTranscodeStatus.ERROR.name());
		        String errorDetail = response.getStatus().getDetails();
		        videoTranscodeJob.setErrorDetail(errorDetail);
				log.debug("Error occurred while generating rollover content for job : " + videoTranscodeJob.getJobId());
				// On error the updated record is saved and kept, whereas the completion branch
				// deletes it.
				CreateOrUpdateVideoTranscodeJobTask updateTask = new CreateOrUpdateVideoTranscodeJobTask(videoTranscodeJob);
				updateTask.execute(request, securitySession);
			} else {
				videoTranscodeJob.setStatus(VideoConstants.VideoTranscodeStatus.COMPLETED.name());
				log.debug("Rollover content is successfully generated for job : " + videoTranscodeJob.getJobId());
				videoTranscodeJob.setEndTime(new Date(System.currentTimeMillis()));

				TranscodeJobRequest req = videoTranscodeJob.getJobRequest();

				// The stored output name comes from getRolloverParams: "clip" gives "clip.GIF",
				// while a name with '%' such as "50%off" was stored escaped, giving "50%%off.GIF".
				String fileName = req.getOutputFileName() + ROLLOVER_EXTENSION;

				File rolloverContent = new File(req.getTargetPath(), fileName);

				VideoRolloverData videoRolloverData = new VideoRolloverData();

				videoRolloverData.setAssetId(videoTranscodeJob.getAssetId());
				videoRolloverData.setAssetName(fileName);
				videoRolloverData.setRolloverContentFile(rolloverContent);

				// Saving rollover details to db
				SaveVideoRolloverDataTask saveTask = new SaveVideoRolloverDataTask(videoRolloverData);
				// Saving runs before the record is deleted, so if the save throws the record
				// stays. The file lies in the target directory that the finally block removes
				// afterwards.
				saveTask.execute(request, securitySession);

				log.debug("Rollover data has been saved successfully.");

				// Delete transcoding job details from db
				DeleteTranscodeJobTask deleteTranscodeJobTask = new DeleteTranscodeJobTask(jobId);
				deleteTranscodeJobTask.execute(request, securitySession);
			}
		} finally {
			// Remove the working directory
			try {
				// Cleanup needs a retrieved record with a request and a non-blank target path, so
				// it is skipped if retrieval threw. Only an IOException from the deletion is
				// caught and logged; other exceptions propagate.
				if (videoTranscodeJob != null && videoTranscodeJob.getJobRequest() != null) {
					String targetPath = videoTranscodeJob.getJobRequest().getTargetPath();
					if (StringUtils.isNotBlank(targetPath)) {
						targetPath = FilenameConflictUtils.verifyFilePathForDataTraversal(targetPath);
						FileUtils.deleteDirectory(new File(targetPath));
					}
				}
			} catch(IOException iex)  {
				// Log and continue
				log.error("Unable to cleanup video transcoding working directory.", iex);
			}
		}
		log.trace("<<processTransformationResponseForImport()");

	}
	
	/**
	 * This transformer does not need to prepare an import transformation request.
	 */
	public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData,
			Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources)
			throws BaseTeamsException{
		return null;
	}
	
	
	/**
	 * To get the rollover content generation command which is going to be used for FFmpeg
	 */
	private String getRolloverParams(TransformationJobData jobData, TranscodeJobRequest request) throws BaseTeamsException {

		// The template is read from setting IMAGE/CONFIG/ROLLOVER_CONTENT_SETTINGS, and every
		// occurrence of OTMM__INPUT__FILE and OTMM__OUTPUT__FILE in it is replaced below.
		String requestParams = SystemSettingTaskHelper.getSystemSetting("IMAGE",
				"CONFIG", "ROLLOVER_CONTENT_SETTINGS");

		// Despite its name, this holds the input's absolute path; only the converted DMTS path
		// enters the command.
		String inputFileRelativeLocation = jobData.getTransformContent().getFile().getAbsolutePath();
		// Get the DMTS relative path of the input file
		String relDMTSPath =  getFileRelativePathForDMTS(inputFileRelativeLocation);
		// Enclose a path containing spaces within double quotes
		relDMTSPath = relDMTSPath.contains(" ") ? "\"" + relDMTSPath + "\"" : relDMTSPath;

		requestParams = requestParams.replace("OTMM__INPUT__FILE", relDMTSPath);
		
		// "/work/My clip.mov" gives "My clip", which names the GIF output.
		String outputFileName = FilenameUtils.getBaseName(FilenameUtils.getName(inputFileRelativeLocation));
		request.setOutputFileName(outputFileName);

		// Construct the path of the rollover file in the working directory
		String targetPathLocation = jobData.getWorkingDir().getAbsolutePath() + File.separator + outputFileName + ROLLOVER_EXTENSION;
		// Get the DMTS relative path of the output file
		String targetPathRelativeLocation = getFileRelativePathForDMTS(targetPathLocation);

		// With a '%' in the name, ".../50%off.GIF" enters the command as ".../50%%off.GIF", quoted
		// if it has a space. This replace consumes every output placeholder, so the later replace
		// finds none.
		if (request.getOutputFileName().indexOf('%') != -1) {

			// Escape '%' characters, by adding another '%' character adjacent to it - i.e. "%%"
			String escapedOutputFileName = targetPathRelativeLocation.replace("%", "%%");

			// Enclose a path containing spaces within double quotes
			escapedOutputFileName = escapedOutputFileName.contains(" ") ? "\"" + escapedOutputFileName + "\"" : escapedOutputFileName;

			request.setOutputFileName(FilenameUtils.getBaseName(escapedOutputFileName));
			requestParams = requestParams.replace("OTMM__OUTPUT__FILE", escapedOutputFileName);
		}

		// Enclose a path containing spaces within double quotes
		targetPathRelativeLocation = targetPathRelativeLocation.contains(" ") ? "\"" + targetPathRelativeLocation + "\"" : targetPathRelativeLocation;

		// Without '%', the path is quoted only when it contains a space, for example <dir>/My
		// clip.GIF becomes "<dir>/My clip.GIF" with the quotes.
		requestParams = requestParams.replace("OTMM__OUTPUT__FILE", targetPathRelativeLocation);

		return requestParams;
	}

	/**
	 * To submit the video for rollover content generation and record the transcode job.
	 */
	private String submitForRolloverVideo(VideoConfig videoConfig,
			TranscodeJobRequest request,
			ServerPluginResources resources,
			SecuritySession session)
			throws Exception {
		log.trace(">>submitForRolloverVideo()");
		
		String transcodeJobId = null;

		// getRolloverParams and the target path work on this rebuilt job data, not on the job data
		// the caller passed in.
		TransformationJobData jobData = VideoTransformationHelper.getTranscodeJobDataFromVideoConfig(videoConfig);
		TransformationJobRequest jobRequest = new TransformationJobRequest();
		
		BaseTranscodeParams params = new BaseTranscodeParams();
		params.setTag(TransformationTag.ROLLOVER.value);
		params.setType(TransformationType.FFMPEG.value);
		// The same command string is also stored on the request below.
		params.setCommand(getRolloverParams(jobData, request));

		TransformationParamsList paramList = new TransformationParamsList();
		paramList.add(params);

		jobRequest.setOperationParams(paramList);

    	request.setJobInstanceId(videoConfig.getJobInstanceId());
        //set source temp file name to be transcoded
        request.setSrcFiles(videoConfig.getSrcFileNames());
        //set otmm user login name
        request.setOtmmUserLoginName(videoConfig.getUserId());
        //set the http/https server listener
        request.setNotifyServer("");
        //set the target path location to be saved after transcoding
        request.setTargetPath(jobData.getWorkingDir().getAbsolutePath());
        // This second call recomputes the output name from the same input path, so the request
        // ends with the same name and command as the first call produced.
        request.setRequestParameters(getRolloverParams(jobData, request));

        //create a VideoTranscodeJob object and set jobRequest attribute of the same
        VideoTranscodeJob job = new VideoTranscodeJob();
        job.setAssetId(videoConfig.getAssetId());
        job.setJobRequest(request);
        job.setJobType(videoConfig.getJobType());
        job.setSubmitTime(new Date(System.currentTimeMillis()));
        // The superclass receives a new Asset holding only the id and content type VIDEO, with no
        // argument list.
        Asset asset = new Asset();
        asset.setAssetId(job.getAssetId());
        asset.setContentType("VIDEO");

        TransformationJobResponse transformationJobResponse = super.submitTransformationRequest(jobData, jobRequest, asset, null, resources);

        // A job record is stored only when a job id came back; otherwise the submission fails
        // with an exception.
        if(transformationJobResponse != null && StringUtils.isNotBlank(transformationJobResponse.getJobId())) {

            log.info("Video transcode job id of the submitted job:" + transformationJobResponse.getJobId());
            // The record keeps the remote job id and status code, and
            // processTransformationResponseForImport later looks it up by that id.
            job.setJobId(transformationJobResponse.getJobId());
            job.setStatus(transformationJobResponse.getStatus().getCode());
            job.setStartTime(new Date(System.currentTimeMillis()));
            CreateOrUpdateVideoTranscodeJobTask task = new CreateOrUpdateVideoTranscodeJobTask(job);
            // The create task runs with a TaskRequest built without a storage context, and its
            // result is the id this method returns.
            TaskResult<String> taskResult = task.execute(new TaskRequest(), session);
            transcodeJobId = taskResult.getResultObject();

        }
        else {

            log.error("An error occured during the FFmpeg Video Transcode job submission to DMTS");
            // Reached when the response is null or has a blank job id; no job record is stored in
            // that case.
            throw new IllegalStateException("No job id was returned for the FFmpeg Video Transcode job submission to DMTS");

        }

		log.trace("<<submitForRolloverVideo()");

        return transcodeJobId;
	}

}

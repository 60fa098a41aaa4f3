/*
 * Submits a video for remote transcoding through the transformer named in the job data and returns
 * a VideoTranscodeJob describing the submission. It first loads the transformer entity and builds
 * a VideoConfig from the job data and asset. Then it hands the job to the transformer as a
 * RemoteImportTransformer. If the returned job id already has a stored transcode job, that record
 * is returned unchanged. Otherwise it creates one, marking it STARTED, or ERROR when no job id
 * came back, and persists it. Any failure along the way is rethrown as a single
 * TRANSCODE_SUBMIT_FAILED error.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.task.RetrieveTransformerInfoEntityTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubmitVideoForRolloverTask extends TeamsTask<VideoTranscodeJob> {

	private static Log log = LogFactory.getLog(SubmitVideoForRolloverTask.class);
/**
 * Job data and asset are fixed at construction; only the job data is null-checked before
 * execution.
 */
private TransformationJobData jobdata;
private Asset asset;
	public SubmitVideoForRolloverTask(TransformationJobData data, Asset asset){
		 jobdata = data;
		 this.asset =asset;
	}
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// The asset is not checked here, although executeTask reads its asset id.
		super.assertParameterNotNull("Transformation Job Data",jobdata);

	}

	@Override
	protected TaskResult<VideoTranscodeJob> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask");
		String transcodeJobId=null;
		VideoTranscodeJob job =null ;
		try {			
			// Plugin resources are built from the request's storage context and the session and
			// passed to the transformer.
			ServerPluginResources resources = new ServerPluginResources(request.getStorageContext(), session);
			RetrieveTransformerInfoEntityTask task = new RetrieveTransformerInfoEntityTask();
			task.setTransformerId(jobdata.getTransformerId());
			// The working directory's absolute path becomes the target path of any newly created
			// transcode request.
			String targetPath = jobdata.getWorkingDir().getAbsolutePath();

			TransformerInfoEntity transformerEntity = null;
			transformerEntity = task.execute(request, session).getResultObject();

			// The config is built before submission because its asset id, job instance id and
			// source files are reused if a new job record is created.
			VideoConfig videoConfig = buildVideoConfigDetails(jobdata, asset.getAssetId().toString(),
					session.getLoginName(), transformerEntity.getTransformerInfo().getArguments());
			// The cast assumes the configured transformer is a RemoteImportTransformer; any other
			// type fails here and is wrapped by the catch below.
			RemoteImportTransformer transformer = (RemoteImportTransformer) transformerEntity.getTransformer();
			TransformationJobResponse response = transformer.submitTransformationRequestForImport(jobdata,asset,
					transformerEntity.getTransformerInfo().getArguments(), resources);
			transcodeJobId = response.getJobId();
			log.debug("submitted asset to DMTS for transcoding - reference transcodJobId is " + transcodeJobId);

			// A non-null job id is looked up first, so an existing record for that id is returned
			// as is and no new one is written.
			if (transcodeJobId != null) {
				RetrieveTranscodeJobTask retrieveTranscodeJobTask = new RetrieveTranscodeJobTask(transcodeJobId);
				TaskResult<VideoTranscodeJob> transcodeJobResult = retrieveTranscodeJobTask.execute(request, session);
				job = transcodeJobResult.getResultObject();
			}
			// This branch runs when submission gave no id, or when the lookup found no stored job
			// for the id.
			if (job == null) {
				job = new VideoTranscodeJob();
				String status = null;
				if(transcodeJobId==null){
					// Without an id from the transformer, the job instance id text is used as the
					// job id, or a random UUID if that text is blank.
					transcodeJobId = StringUtils.isBlank(String.valueOf(jobdata.getJobInstanceId())) ? UUID.randomUUID().toString() : String.valueOf(jobdata.getJobInstanceId());;
					status = VideoConstants.VideoTranscodeStatus.ERROR.name();
					job.setErrorDetail("An error occured during the Video Transcode job submission");
				}else{
					// A returned id with no stored record is recorded as a started job.
					status = VideoConstants.VideoTranscodeStatus.STARTED.name();
				}				
				job.setJobId(transcodeJobId);
				job.setAssetId(videoConfig.getAssetId());
				job.setJobType(jobdata.getJobType());

				job.setStatus(status);
				// Submit and start times are both set to the current moment, since submission and
				// start are treated as one step here.
				job.setSubmitTime(new Date(System.currentTimeMillis()));
				job.setStartTime(new Date(System.currentTimeMillis()));

				TranscodeJobRequest transcodeJobRequest = new TranscodeJobRequest();
				// The request copies the config's job instance id and source files, plus the
				// target path and the caller's login name.
				transcodeJobRequest.setJobInstanceId(videoConfig.getJobInstanceId());
				transcodeJobRequest.setSrcFiles(videoConfig.getSrcFileNames());
				transcodeJobRequest.setTargetPath(targetPath);
				transcodeJobRequest.setOtmmUserLoginName(session.getLoginName());
				// Retrieve Transcode service
				transcodeJobRequest.setTranscodeService(SystemSettingTaskHelper.getSystemSetting("VIDEO",
						"TRANSCODE", "VIDEO_TRANSCODE_CLASS"));
				// Retrieve request parameters
				transcodeJobRequest.setRequestParameters(SystemSettingTaskHelper.getSystemSetting("VIDEO",
						"TRANSCODE", videoConfig.getTranscodeJob()));
				// The transcode service class and request parameters come from VIDEO/TRANSCODE
				// system settings; the parameters setting is named by the config's transcode job
				// value.
				job.setJobRequest(transcodeJobRequest);
				CreateOrUpdateVideoTranscodeJobTask createOrUpdateVideoTranscodeJobTask = new CreateOrUpdateVideoTranscodeJobTask(
						job);
				// The new job is persisted before it is returned, so a later lookup by the same id
				// finds it.
				createOrUpdateVideoTranscodeJobTask.execute(request, session);
			}

		}catch(Exception e ){
			// Every exception, including BaseTeamsException and cast failures, is wrapped with the
			// original message and cause.
			throw new BaseTeamsException(ErrorCode.VIDEO.TRANSCODE_SUBMIT_FAILED, e.getMessage(), e);
		}
		// The result holds either the stored job or the newly created one; it is non-null whenever
		// no exception occurs.
		TaskResult<VideoTranscodeJob> taskResult = new TaskResult<VideoTranscodeJob>();
		taskResult.setResultObject(job);
		log.trace("<<executeTask");
		return taskResult;
	}
	
	   /**
	    * The asset id comes from the task's asset field; the login name becomes the user id and
	    * the job instance id is stored as text.
	    */
	   private VideoConfig buildVideoConfigDetails(TransformationJobData transformationJobData ,String assetId,String loginName,List<TransformerArgument> argList) throws BaseTeamsException{
		   log.trace(">>buildVideoConfigDetails");

		   VideoConfig videoConfig = new VideoConfig();
		   // Only the transform content file's absolute path is used, so the source list always
		   // holds exactly one entry.
		   String fileName = transformationJobData.getTransformContent().getFile().getAbsolutePath();
		
		   List<String> filenames = new ArrayList<String>();
		   filenames.add(fileName);
		   videoConfig.setAssetId(asset.getAssetId());
		   videoConfig.setSrcFileNames(filenames);
		   videoConfig.setUserId(loginName);
		   videoConfig.setJobInstanceId(String.valueOf(transformationJobData.getJobInstanceId()));
		   videoConfig.setJobType(transformationJobData.getJobType());
		   videoConfig.setTransformerInstanceId(transformationJobData.getTransformerId());	
		   videoConfig.setOriginalToRenamedFiles(transformationJobData.getOriginalToRenamedFiles());		   
		   log.trace("<<buildVideoConfigDetails");
		   return videoConfig;
		   
	   }
}

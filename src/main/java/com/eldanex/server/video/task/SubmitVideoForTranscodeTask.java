/*
 * Sends a video configuration to a transcode service and returns the job id that service gives
 * back as the task's result object. The service is looked up through TranscodeService each time
 * the task runs.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.util.TranscodeService;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.transcode.services.VideoTranscodeServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubmitVideoForTranscodeTask extends TeamsTask<String>{

	private static Log	log = LogFactory.getLog(SubmitVideoForTranscodeTask.class);
	
	private VideoConfig videoConfig;
	
	public SubmitVideoForTranscodeTask(VideoConfig videoConfig){
		this.videoConfig = videoConfig;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the configuration object is checked; its asset id is read in executeTask for the
		// debug log.
		super.assertParameterNotNull("videoConfig", this.videoConfig);
	}

	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask");
		
		String transcodeJobId = null;
		try{
			log.debug("Submitting asset for transcoding. Asset Id:" + this.videoConfig.getAssetId().asString());
			// The service comes from a static lookup, so this task holds no reference to it
			// between runs.
			VideoTranscodeServices videoTranscodeServices = TranscodeService.getTranscodeClass();
			transcodeJobId = videoTranscodeServices.submitVideoForTranscode(this.videoConfig, session);
			log.debug("Transcode job id: " + transcodeJobId);
		}
		catch(Exception e){
			throw new BaseTeamsException(ErrorCode.VIDEO.TRANSCODE_SUBMIT_FAILED, e.getMessage(), e);
		}
				
		TaskResult<String> taskResult = new TaskResult<>();
		// The job id is the value the service returned.
		taskResult.setResultObject(transcodeJobId);
		
		log.trace("<<executeTask");
		return taskResult;
	}

}

/*
 * Gathers metadata for staged video files: reads the file path list that a prior step stored in
 * the job context, passes it with a transcoder value to the video metadata extraction task, and
 * stores the resulting VideoData in the context as "videoData" for later steps.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.task.ExtractVideoMetadataTask;
import com.eldanex.video.VideoData;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtractVideoMetadataStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(ExtractVideoMetadataStep.class);
	
	/**
	 * This is a context key, not the id itself: executeBaseStep resolves it with
	 * getDataFromContext and passes the value found there to the task.
	 */
	private String transcoderId;

	@SuppressWarnings("unchecked")
	@Override
	public
	StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		log.debug(">>executeBaseStep()");
		
		// The "{filenames}" entry must be present, and StageContentStep sets it only when its
		// staging folder holds files.
		List<String> filenames = ((ListContextWrapper<String>)getDataFromContext("{filenames}", jobContext)).getListData();
		
		ExtractVideoMetadataTask extractVideoMetadataTask = new ExtractVideoMetadataTask(filenames, (String)getDataFromContext(getTranscoderId(), jobContext));
		
		TaskResult<VideoData> taskResult = extractVideoMetadataTask.execute(getTaskRequest(), securitySession);
		
		VideoData videoData = taskResult.getResultObject();
		setDataToContext("videoData", videoData, jobContext);
		
		log.debug("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	public String getTranscoderId() {
		return transcoderId;
	}

	public void setTranscoderId(String transcoderId) {
		this.transcoderId = transcoderId;
	}

}

/*
 * Checks on a transcode job: reads the job's id from the job context, asks the transcode status
 * task for that job's state and stores the returned TranscodeStatus in the context.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.task.GetTranscodeStatusTask;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

public class GetTranscodeStatusStep extends AbstractBaseStep {

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {

		jobData.getInitiatorLoginId();
		// The transcode job id comes from the "{transcodeJobId}" entry, and the step reports
		// COMPLETED whatever status comes back.
		String transcodeJobId = (String)getDataFromContext("{transcodeJobId}", jobContext);

		GetTranscodeStatusTask getTranscodeStatusTask = new GetTranscodeStatusTask(transcodeJobId);
		TaskResult<TranscodeStatus> taskResult = getTranscodeStatusTask.execute(getTaskRequest(), securitySession);

		TranscodeStatus transcodeStatus = taskResult.getResultObject();
		// The status is written straight into the context data map under the plain key
		// "transcodeStatus", rather than through setDataToContext.
		jobContext.getData().put("transcodeStatus", transcodeStatus);

		return StepStatus.COMPLETED;
	}

}

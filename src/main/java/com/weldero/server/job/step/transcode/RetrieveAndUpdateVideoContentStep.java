/*
 * Fetches the output of a transcode job and applies it to an asset: the asset id, the transcode
 * job id and any previously extracted video metadata come from the job context and go to a single
 * update task.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.video.task.RetrieveAndUpdateVideoContentTask;
import com.eldanex.video.VideoData;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

public class RetrieveAndUpdateVideoContentStep extends AbstractBaseStep {

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {

		String assetId = (String)getDataFromContext("{assetId}", jobContext);
		VideoData videoData = (VideoData)getDataFromContext("{videoData}", jobContext);
		String transcodeJobId = (String)getDataFromContext("{transcodeJobId}", jobContext);

		// Metadata is optional: when there is no "{videoData}" entry, an empty VideoData is passed
		// so the task always gets an object.
		if(videoData == null) {
			videoData  = new VideoData();
		}

		RetrieveAndUpdateVideoContentTask retrieveVideoContentTask = new RetrieveAndUpdateVideoContentTask(transcodeJobId,
				new AssetIdentifier(assetId), videoData);
		retrieveVideoContentTask.execute(getTaskRequest(), securitySession);

		return StepStatus.COMPLETED;
	}

}

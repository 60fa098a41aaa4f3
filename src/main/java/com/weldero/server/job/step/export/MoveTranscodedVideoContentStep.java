/*
 * Publishes one JMS message on the video transcode content transfer topic. The message carries the
 * transcode job id, initiator login, asset id, export working directory, job instance id and
 * "otmmJobId" job parameter. The step returns COMPLETED once sendMessages returns, so its outcome
 * does not depend on how the transfer goes.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.HashMap;
import java.util.Map;

public class MoveTranscodedVideoContentStep extends AbstractBaseStep {

	
	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
		String loginId = jobData.getInitiatorLoginId();
		String assetId =(String) getDataFromContext("{assetId}",jobContext);
		String transcodeJobId = (String)getDataFromContext("{transcodeJobId}",jobContext);
		// Seeded by ExportSubJobDecider and null when the parent had no export job data.
		String exportWorkingDirPath =(String) getDataFromContext("{exportWorkingDirPath}",jobContext);
		
		// The map keys make up the message content, so renaming a key changes what is sent.
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("TranscodeJobId", transcodeJobId);
		messageMap.put("LOGIN_ID",loginId);
		messageMap.put("Asset Id", assetId);
		messageMap.put("ExportWorkingDir",exportWorkingDirPath);
		messageMap.put("JOB_INSTANCE_ID", jobData.getJobInstanceId());
		// Null when there are no job parameters; otherwise whatever "otmmJobId" holds, which may
		// itself be null.
		messageMap.put("JobId", jobData.getJobParameters() != null ? jobData.getJobParameters().get("otmmJobId") : null);
		
		JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, MessageConstants.TOPIC_NAME__VIDEO_TRANSCODE_CONTENT_TRANSFER,
				"MESSAGE_TYPE__TRANSFER_TRANSCODE_CONTENT", JmsUtil.buildMessageListForOneMessageMap(messageMap), true, false);
		
		return StepStatus.COMPLETED;
	}

}

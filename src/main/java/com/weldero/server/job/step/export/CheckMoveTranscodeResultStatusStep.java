/*
 * Turns the "{moveTranscodeResultStatus}" context string into a step outcome. A missing value or
 * "FAILED" in any case gives FAILED, and every other value gives COMPLETED.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

public class CheckMoveTranscodeResultStatusStep extends AbstractBaseStep {


	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException  {
		String moveTranscodeResultStatus = (String) getDataFromContext("{moveTranscodeResultStatus}", jobContext);
		// For example, "failed" gives FAILED, while "SUCCESS" gives COMPLETED.
		if ((moveTranscodeResultStatus == null) || "FAILED".equalsIgnoreCase(moveTranscodeResultStatus))  {
			return StepStatus.FAILED;
		} else  {
			return StepStatus.COMPLETED;
		} 
	}
}

/*
 * A job step that does no work: executeBaseStep ignores the job data, context and session and
 * returns COMPLETED, so a job passes straight through it.
 */
package com.weldero.server.activity.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

public class ExportAssetsStep extends AbstractBaseStep {
	public static final String ID = "ExportAssetsStep";

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession session)
			throws BaseTeamsException {
		return StepStatus.COMPLETED;
	}
	
}

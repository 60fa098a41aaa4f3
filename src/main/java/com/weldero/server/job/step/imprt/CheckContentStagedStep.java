/*
 * Lets a job continue only when an earlier step has marked content as staged: it reads the
 * {isContentStaged} context value and returns COMPLETED when that value is true, STOP otherwise.
 */
package com.weldero.server.job.step.imprt;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the value of {isContentStaged} in the context,
 * returns StepStatus.COMPLETED if it is true, otherwise StepStatus.STOP.
 */
public class CheckContentStagedStep extends AbstractBaseStep {

	private static final Log log = LogFactory
			.getLog(CheckContentStagedStep.class);

	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext context,
			SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeStep()");
		}

		StepStatus status = StepStatus.COMPLETED;
		boolean isContentStaged = false;
		Object isContentStagedObj = getDataFromContext(
				"{isContentStaged}", context);
		// A missing value counts as not staged, so a job whose context never received the flag
		// stops here instead of failing on a null unboxing.
		if (isContentStagedObj != null) {
			isContentStaged = (Boolean) isContentStagedObj;
		}
		if (!isContentStaged) {
			status = StepStatus.STOP;
		}
		if (log.isTraceEnabled()) {
			log.trace("<<executeStep()");
		}

		return status;
	}
}

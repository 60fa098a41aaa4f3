/*
 * Runs the edits of a bulk edit job held in the job context. The BulkEditJob stored under the
 * {bulkEditJob} key is handed to a bulk edit task, which runs with the step's task request and the
 * caller's session.
 */
package com.weldero.server.job.step.bulkedit;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.BulkEditAssetsTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkEditAssetsStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(BulkEditAssetsStep.class);
	
	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeStep(): BulkEditAssetsStep");
		BulkEditJob bulkEditJob = (BulkEditJob)getDataFromContext("{bulkEditJob}",jobContext);
		BulkEditAssetsTask task = new BulkEditAssetsTask(bulkEditJob);
		// The task result is not inspected, so the step reports completion whatever the task
		// returns, unless it throws.
		task.execute(getTaskRequest(), securitySession);
		
		log.trace("<<executeStep(): BulkEditAssetsStep");
		return StepStatus.COMPLETED;
	}
}

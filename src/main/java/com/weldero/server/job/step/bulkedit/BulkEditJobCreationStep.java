/*
 * Creates the server-side record for a bulk edit job from the edit request's context and the job
 * id of the BulkEditJob kept under {bulkEditJob} in the job context.
 */
package com.weldero.server.job.step.bulkedit;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.CreateBulkEditJobTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkEditJobCreationStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(BulkEditJobCreationStep.class);
	
	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeStep(): BulkEditJobCreationStep");
		BulkEditJob bulkEditJob = (BulkEditJob)getDataFromContext("{bulkEditJob}",jobContext);
		// Both values come from the shared job object, so it must already carry its request and
		// the id that InitiateBulkEditJobTask assigns when it starts the job.
		CreateBulkEditJobTask task = new CreateBulkEditJobTask(bulkEditJob.getBulkEditRequest().getContext(), 
				bulkEditJob.getJobId());
		task.execute(getTaskRequest(), securitySession);
		
		log.trace("<<executeStep(): BulkEditJobCreationStep");
		return StepStatus.COMPLETED;
	}
}

/*
 * Fetches the current state of a bulk edit job from the server and turns its processing result
 * into a step status. It then writes the refreshed job back into the context under {bulkEditJob},
 * so later readers of that key see the server's view.
 */
package com.weldero.server.job.step.bulkedit;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveBulkEditJobStatusTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkEditJobStatusStep extends AbstractBaseStep{
	private static final Log log = LogFactory.getLog(BulkEditJobStatusStep.class);
	
	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeStep(): BulkEditJobStatusStep");
		BulkEditJob bulkEditJob = (BulkEditJob)getDataFromContext("{bulkEditJob}",jobContext);
		RetrieveBulkEditJobStatusTask task = new RetrieveBulkEditJobStatusTask(bulkEditJob.getJobId());
		TaskResult<BulkEditJob> taskResult = task.execute(getTaskRequest(), securitySession);
		
		// The freshly retrieved job replaces the one read from the context. A null job or a
		// missing processing result yields FAILED.
		bulkEditJob = taskResult.getResultObject();
		StepStatus status = StepStatus.COMPLETED;
		if (bulkEditJob == null || bulkEditJob.getResult() == null) {
			status = StepStatus.FAILED;
		} else {
			BulkProcessingResult<List<TeamsIdentifier>> result = bulkEditJob.getResult();
			List<List<TeamsIdentifier>> successfulObjects = result.getSuccessfulObjects();
			List<List<TeamsIdentifier>> ignoredObjects = result.getIgnoredObjects();
			List<List<TeamsIdentifier>> failedObjects = bulkEditJob.getResult().getFailedObjects();
			// Status rules: with no successful objects and no ignored ones the status is FAILED;
			// otherwise any failed entry gives COMPLETED_WITH_ERRORS, else COMPLETED. For example,
			// successful [[a, b]] with failed [[c]] gives COMPLETED_WITH_ERRORS. Ignored objects
			// count only when their first inner list is non-empty.
			if ((successfulObjects == null || successfulObjects.size() == 0)
					&& (ignoredObjects == null || ignoredObjects.size() == 0 || ignoredObjects.get(0).size() == 0)) {
				status = StepStatus.FAILED;
			} else if ((failedObjects != null && failedObjects.size() > 0)) {
				status = StepStatus.COMPLETED_WITH_ERRORS;
			} 
			// This check runs apart from the status choice, so failed ids are recorded even when
			// the status is FAILED. Only the first inner list of failed identifiers is added.
			if (failedObjects != null && failedObjects.size() > 0) {
				bulkEditJob.addFailedAssetIds(failedObjects.get(0));
			}
		}
 
		setDataToContext("{bulkEditJob}", bulkEditJob, jobContext);
		
		log.trace("<<executeStep(): BulkEditJobStatusStep");
		return status;
	}

}

/*
 * Reads a content-move job id from the context, fetches that move job's status and stores it under
 * "assetContentMoveJobStatus". It then turns the bulk move result into a step outcome. The context
 * key it reads matches, apart from the braces, the name under which SubmitMoveAssetContentStep
 * stores its job id.
 */
package com.weldero.server.job.step.content;

import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.services.AssetContentMoveJobStatus;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsContentMoveJobStatusTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMoveAssetContentStatusStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(RetrieveMoveAssetContentStatusStep.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com. opentext.server.job.step.JobData,
	 * com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep(): RetrieveMoveAssetContentStatusStep");

		String moveContentJobId = (String) getDataFromContext("{moveContentJobId}", jobContext);
		RetrieveAssetsContentMoveJobStatusTask statusTask = new RetrieveAssetsContentMoveJobStatusTask(moveContentJobId);
		TaskResult<AssetContentMoveJobStatus> taskResult = statusTask.execute(getTaskRequest(), securitySession);

		AssetContentMoveJobStatus status = taskResult.getResultObject();

		// The status is stored before the outcome is decided, including when it is null, so later
		// steps can inspect it whatever this step returns.
		setDataToContext("assetContentMoveJobStatus", status, jobContext);

		// A null status is treated as a failure.
		StepStatus stepStatus = (status == null) ? StepStatus.FAILED : StepStatus.COMPLETED;
		if (status != null) {

			BulkAssetResult bulkAssetResult = status.getAssetMoveResult();
			List<TeamsIdentifier> successfulObjects = bulkAssetResult.getSuccessfulObjects();
			List<TeamsIdentifier> ignoredObjects = bulkAssetResult.getIgnoredObjects();
			List<TeamsIdentifier> failedObjects = bulkAssetResult.getFailedObjects();
			// FAILED when nothing succeeded and nothing was ignored, even if the failed list is
			// also empty. Otherwise any failures give COMPLETED_WITH_ERRORS. For example, counts
			// of 0 successful, 0 ignored and 5 failed give FAILED; 0, 2, 0 give COMPLETED; 3, 0, 1
			// give COMPLETED_WITH_ERRORS.
			if ((successfulObjects == null || successfulObjects.size() == 0)
					&& (ignoredObjects == null || ignoredObjects.size() == 0)) {
				stepStatus = StepStatus.FAILED;
			} else {
				if (failedObjects != null && failedObjects.size() > 0) {
					stepStatus = StepStatus.COMPLETED_WITH_ERRORS;
				}
			}
		}

		log.trace("<<executeBaseStep(): RetrieveMoveAssetContentStatusStep");
		return stepStatus;
	}

}

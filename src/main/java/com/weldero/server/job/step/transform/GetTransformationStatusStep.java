package com.weldero.server.job.step.transform;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.dmts.TransformationStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.transformer.task.RetrieveAssetTransformationStatusTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the transformation status and add to the context data for the transformation status decider to decide.
 */
public class GetTransformationStatusStep extends BaseTransformerStep
{
	/** The Constant log. */
	private static final Log log = LogFactory.getLog(GetTransformationStatusStep.class);

	/**
	 * executeBaseStep retrieves the transformation status of the asset if it is processing.
	 * 
	 * @param jobData
	 *            the job data
	 * @param jobContext
	 *            the job context
	 * @param securitySession
	 *            the security session
	 * 
	 * @return the step status
	 * 
	 * @throws BaseTeamsException
	 *             the base teams exception
	 */
	@Override
	protected StepStatus execute(JobData jobData, JobContext jobContext,
			SecuritySession securitySession)
			throws BaseTeamsException
	{
		log.trace(">>executeBaseStep()");

		// The status is looked up for this job instance, not just for the asset.
		RetrieveAssetTransformationStatusTask task = new RetrieveAssetTransformationStatusTask(assetId,
				jobData.getJobInstanceId());
		
		TaskResult<TransformationStatus> result = task.execute(getTaskRequest(), securitySession);
		
		TransformationStatus status = result.getResultObject();
		
		// TransformationStatusDecider reads this key. When the task returns no status, null is
		// stored and the decider then fails.
		jobContext.getData().put("transformationStatus", status);

		log.trace("<<executeBaseStep()");

		return StepStatus.COMPLETED;
	}
}

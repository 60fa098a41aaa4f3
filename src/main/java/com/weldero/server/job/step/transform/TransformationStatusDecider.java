package com.weldero.server.job.step.transform;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.dmts.TransformationStatus;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class TransformationStatusDecider.
 */
public class TransformationStatusDecider extends BaseJobDecider {

	/** The Constant log. */
	private static final Log log = LogFactory
			.getLog(TransformationStatusDecider.class);

	/**
	 * Decides whether the asset is transformed and ready for processing. Based
	 * on the transformation status the control will be passed to the respective
	 * section.
	 *
	 * @param jobData         the job data
	 * @param jobContext         the job context
	 *
	 * @return the decider status
	 *
	 * @throws BaseTeamsException         the base teams exception
	 */
	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext)
			throws BaseTeamsException {
		log.trace(">>executeDecider()");

		DeciderStatus flowExecutionStatus = null;

		// The status must have been stored by GetTransformationStatusStep, or the code lookup
		// throws.
		TransformationStatus transformationStatus = (TransformationStatus) jobContext
				.getData().get("transformationStatus");

		// Every code other than Completed, including failures, is reported as Pending.
		if ("Completed".equalsIgnoreCase(transformationStatus.getCode())) {
			flowExecutionStatus = new DeciderStatus("Completed");
		}
		else {
			flowExecutionStatus = new DeciderStatus("Pending");
		}

		log.debug("Transformation decider status - "
				+ flowExecutionStatus.getStatus());
		log.trace("<<executeDecider()");
		return flowExecutionStatus;
	}
}

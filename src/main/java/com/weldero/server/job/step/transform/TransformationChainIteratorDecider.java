package com.weldero.server.job.step.transform;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.util.JobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether the transformation chain iteration is complete.
 * 
 * @param <ValueType>
 *            the generic type
 */
public class TransformationChainIteratorDecider<ValueType> extends BaseJobDecider
{

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(TransformationChainIteratorDecider.class);

	/**
	 * Determines whether the iteration is complete. If not complete, its moves back to the transformationAsset step to process again
	 * for loading next data to process and perform the transformation.
	 * 
	 * @param jobData
	 *            the job data
	 * @param jobContext
	 *            the job context
	 * 
	 * @return the decider status
	 * 
	 * @throws BaseTeamsException
	 *             the base teams exception
	 */
	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) throws BaseTeamsException
	{
		
		log.trace(">>executeDecider()");
		// Reaching this decider relies on the iterator step always storing the flag; if it is
		// missing, the unboxing throws.
		DeciderStatus deciderstatus = null;
		Boolean iterationCompleted = (Boolean) JobUtils.getDataFromContext(
				"{iterationComplete}", jobContext);

		// YES ends the loop. NO sends the flow back to iterate over the next entry.
		if ((iterationCompleted).booleanValue())
		{
			deciderstatus = new DeciderStatus("YES");
		}
		else
		{
			deciderstatus = new DeciderStatus("NO");
		}

		log.debug("List data decider status - " + deciderstatus.getStatus());

		log.trace("<<executeDecider()");

		return deciderstatus;
	}
}

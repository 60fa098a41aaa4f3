/*
 * Answers YES once TriggerFieldIteratorStep has run past its last trigger field collection, and NO
 * while collections remain. It does this by reading the iterationComplete flag that the step
 * writes to the job context.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.server.job.util.JobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TriggerFieldIterationDecider<ValueType> extends BaseJobDecider {

	private static final Log log = LogFactory
			.getLog(TriggerFieldIterationDecider.class);
	
	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext)
			throws BaseTeamsException {
		log.trace(">>executeDecider()");
		DeciderStatus deciderstatus = null;

		Boolean iterationComplete = (Boolean) JobUtils.getDataFromContext("{iterationComplete}", jobContext);
		
		// The flag must be present in the context, since the Boolean is unboxed here.
		if (iterationComplete) {
			deciderstatus = new DeciderStatus("YES");
		} else {
			deciderstatus = new DeciderStatus("NO");
		}
		
		log.debug("List data decider status - " + deciderstatus.getStatus());

		log.trace("<<executeDecider()");
		return deciderstatus;
	}
}

/*
 * Routes a job after a user step by turning the "otmm.task.useraction" context value directly into
 * the decider status, so the outcome name is whatever action string was stored there.
 */
package com.weldero.server.job.step.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultUserStepDecider extends BaseJobDecider {
	
	private static final Log log = LogFactory.getLog(DefaultUserStepDecider.class);

	public DefaultUserStepDecider() {
	}
	
	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) throws BaseTeamsException {
		
		log.trace(">>executeDecider");
		// The value is used unchecked, so a missing entry yields a status built from null.
		String status = (String)jobContext.getData().get("otmm.task.useraction");
		
		log.trace("<<executeDecider");
		return new DeciderStatus(status);
	}
	
}

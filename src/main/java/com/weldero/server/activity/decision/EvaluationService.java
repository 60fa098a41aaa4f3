/*
 * Contract that evaluates job data and context under a security session to a string.
 */
package com.weldero.server.activity.decision;

import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.JobData;

public interface EvaluationService {
	
	public String evaluate(JobData jobData,JobContext jobContext, SecuritySession securitySession);

}

package com.weldero.server.job.common;

import com.weldero.job.JobContext;
import com.weldero.job.subjob.SubJobData;

/**
 * This is a special type of Decider which will be used for extracting the data from job context and etc for sub-job.
 * This is used by sub-job related steps.
 *
 */
public interface SubJobDecider {
	
	
	/**
	 * Resolves a literal or a "{key}" context reference into data for a sub-job.
	 */
	public SubJobData getSubJobData(Object keyOrValue, JobContext jobContext);
	
}

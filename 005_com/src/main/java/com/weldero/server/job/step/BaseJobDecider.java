package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;

/**
 * The Class BaseJobDecider provides the mechanism to make decisions on the
 * flow of the job execution in Eldanex AMS.
 * 
 */
public abstract class BaseJobDecider 
{
	
	/**
	 * Executes the decider.
	 * 
	 * @param jobContext
	 *            The job context for the job execution.
	 * @return the status of the decider.
	 * @throws BaseTeamsException
	 *             if any problem occurs during the decision.
	 */
	public abstract DeciderStatus executeDecider(JobData jobData,
			JobContext jobContext) throws BaseTeamsException;
	

	

}

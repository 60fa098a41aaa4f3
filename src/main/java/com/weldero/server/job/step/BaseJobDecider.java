/*
 * Default decider on the shared action base: both property hooks add nothing unless a subclass
 * overrides them, and the two-argument executeDecider returns a status built from an empty string.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.job.JobContext;
import com.weldero.server.activity.BaseActivityAction;

import java.util.Set;

/**
 * Base implementation for decision execution.
 *
 */
public abstract class BaseJobDecider extends BaseActivityAction {

	public DeciderStatus executeDecider(JobData customJobData, JobContext jobContext) throws BaseTeamsException 
	{
		return (new DeciderStatus(""));
	}

	@Override
	protected void initializeProperties(Set<ActionProperty> actionsProperties) {
		
	}

	@Override
	protected void initializeBaseProperties(Set<ActionProperty> actionProperties) {
		
	}

	/**
	 * Drops the security session and calls the two-argument form, so a subclass that overrides
	 * only that form is still reached through this one.
	 */
	public DeciderStatus executeDecider(JobData customJobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		return executeDecider(customJobData, jobContext);
	}

}

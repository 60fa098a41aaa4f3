/*
 * Decider base: the overload that takes a session ignores it and calls the two-argument form.
 * Unless a subclass overrides it, that form returns a DeciderStatus built from an empty string.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.job.JobContext;
import com.weldero.server.activity.BaseActivityAction;

import java.util.Set;

public abstract class BaseJobDecider extends BaseActivityAction {

	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) throws BaseTeamsException {
		return new DeciderStatus("");
	}

	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext , SecuritySession session)  throws BaseTeamsException {
		return executeDecider(jobData,jobContext);
	}

	/**
	 * Adds nothing, so action properties stay as stored.
	 */
	protected void initializeProperties(Set<ActionProperty> actionsProperties)
	{
		// no-OP
	}
}

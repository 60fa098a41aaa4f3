/*
 * Step base: subclasses must implement executeStep. Its property hook adds nothing, so
 * getActionProperties returns the stored set, or a new empty one if none was stored.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.job.JobContext;
import com.weldero.server.activity.BaseActivityAction;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseStep extends BaseActivityAction
{
	
	private static final Log log = LogFactory.getLog(BaseStep.class);
	public abstract StepStatus executeStep(JobData jobData, JobContext jobContext , SecuritySession session) throws BaseTeamsException;
	
	protected void initializeProperties(Set<ActionProperty> actionProperties)
	{
		 // no-OP
	}
}

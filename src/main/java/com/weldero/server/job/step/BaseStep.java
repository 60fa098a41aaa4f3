/*
 * Base for steps: both property hooks are left empty, so getActionProperties on a step returns
 * only the set it was given, or a new empty one, unless a subclass overrides the hooks.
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

/**
 * All steps should inherit from this class.
 *
 */
public abstract class BaseStep extends BaseActivityAction {
	
	private static final Log log = LogFactory.getLog(BaseStep.class);
	
	/**
	 * Each step ends by returning one of the StepStatus exit values or by throwing
	 * BaseTeamsException.
	 */
	public abstract StepStatus executeStep(JobData jobData, JobContext jobContext, SecuritySession securtiySession) throws BaseTeamsException ;


	@Override
	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		
	}
	@Override
	protected void initializeBaseProperties(Set<ActionProperty> actionProperties) {
		
	}

}

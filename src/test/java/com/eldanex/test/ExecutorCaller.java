package com.eldanex.test;

import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;

import java.util.Map;

/**
 * Remote face of {@link ExecutorCallerBean}: the tests' way to hand a job's step or decision to ExecutorBean inside the
 * server as the job's Executor does after the step's login (which the licence check refuses), with the internal session.
 */
public interface ExecutorCaller
{
	/**
	 * Makes the step or decider (class name) with its job file's properties, runs it through ExecutorBean on the job
	 * instance's context, and gives the step's or decision's status and the context after it.
	 */
	Object[] execute(String actionClass, Map<String, String> properties, Long jobInstanceId, JobContext context, SecuritySession session)
		throws Exception;
}

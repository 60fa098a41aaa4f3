package com.weldero.server.job.step;

/**
 * All steps must be ending with either one of the exit statuses.
 */
public enum StepStatus {
	
	/**
	 * Normal successful end of the step.
	 */
	COMPLETED,
	STOP,
	FAILED,
	/**
	 * Step finished but some of its work reported errors.
	 */
	COMPLETED_WITH_ERRORS;

}

package com.weldero.job.task;

/**
 * Constants of TaskAssigneesUpdateMode in the job.task area.
 */
public enum TaskAssigneesUpdateMode {

	APPEND, REPLACE;
}

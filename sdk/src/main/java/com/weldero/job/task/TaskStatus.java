package com.weldero.job.task;

/**
 * Constants of TaskStatus in the job.task area.
 */
public enum TaskStatus {

	COMPLETED, INPROGRESS;
}

package com.weldero.job.task;

/**
 * Constants of SortTaskField in the job.task area.
 */
public enum SortTaskField {

	DUE_DATE, JOB_TYPE, PRIORITY, STATUS, TASK_NAME;
}

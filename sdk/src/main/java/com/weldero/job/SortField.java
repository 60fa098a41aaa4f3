package com.weldero.job;

/**
 * Constants of SortField in the job area.
 */
public enum SortField {

	JOB_NAME, STATUS;


}

package com.weldero.job.task;

/**
 * Constants of DataSource in the job.task area.
 */
public enum DataSource {

	DOMAIN_ID, JOB_CONTEXT, SQL;
}

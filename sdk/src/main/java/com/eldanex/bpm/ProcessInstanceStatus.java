package com.eldanex.bpm;

/**
 * The state of a business process instance.
 */
public enum ProcessInstanceStatus
{

	ACTIVE, COMPLETED, ERROR, WARN
}

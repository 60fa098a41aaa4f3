package com.eldanex.bpm;

/**
 * The state of a step of a business process instance; AGENT steps are run by the server.
 */
public enum ProcessStepStatus
{

	READY, ACTIVE, AGENT, COMPLETED, ERROR
}

package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

import java.util.Map;

/**
 * 
 * Base Scheduler action class that has template for initiating scheduler action.
 * 
 *
 */
public abstract class BaseSchedulerAction {

	/**
	 * Override this method to validate the important elements from schedule data map
	 * 
	 * @param scheduleData scheduler data map
	 * @throws BaseTeamsException
	 */
	protected void validateData(Map<String, Object> scheduleData) throws BaseTeamsException { }

	/**
	 * 
	 * Method to initiate the scheduler action specific to individual schedule
	 * 
	 * @param scheduleData schedule data map to be used
	 * @param securitySession to be used
	 * @throws BaseTeamsException
	 */
	public void executeSchedule(Map<String, Object> scheduleData, SecuritySession securitySession) throws BaseTeamsException {
		// Validation always runs first; an exception here stops the schedule before execute is
		// reached.
		validateData(scheduleData);
		// The same map passed to validation is passed on, so any changes made during validation
		// are seen here.
		execute(scheduleData, securitySession);
	}

	/**
	 * Main implementation of schedules will be performed here
	 * 
	 * @param scheduleData schedule data map to be used
	 * @param securitySession to be used
	 * @throws BaseTeamsException
	 */
	protected abstract void execute(Map<String, Object> scheduleData, SecuritySession securitySession) throws BaseTeamsException;

}

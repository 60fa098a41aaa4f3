/*
 * Describes one scheduled job: its name, one of five job types, a disabled flag, its
 * ScheduleRecurrence, a map of job data and the name of an action class. ContentMoveSchedulerJob
 * extends it with its own fields. Every field is a plain get/set pair with no validation.
 */
package com.weldero.mediamanager.scheduler;

import java.io.Serializable;
import java.util.Map;

/**
 * Constants of SchedulerJob in the mediamanager.scheduler area.
 */
public class SchedulerJob implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum SchedulerJobType {
		ANALYSIS, COLOR_ANALYSIS, DELIVERY, SMART_COMPOSE, STORAGE
	}

	private String name;
	private SchedulerJobType type;
	/**
	 * Starts false, as a boolean field does, until setDisabled changes it.
	 */
	private boolean disabled;
	private ScheduleRecurrence jobRecurrence;
	/**
	 * Held by reference, so getJobData returns the very map the setter was given, and a change
	 * made through either one is seen by the job.
	 */
	private Map<String,Object> jobData;
	/**
	 * Kept only as a class name string; nothing here loads or checks it.
	 */
	private String scheduleActionClass;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SchedulerJobType getType() {
		return type;
	}

	public void setType(SchedulerJobType type) {
		this.type = type;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public ScheduleRecurrence getJobRecurrence() {
		return jobRecurrence;
	}

	public void setJobRecurrence(ScheduleRecurrence jobRecurrence) {
		this.jobRecurrence = jobRecurrence;
	}

	public Map<String,Object> getJobData() {
		return jobData;
	}

	public void setJobData(Map<String,Object> jobData) {
		this.jobData = jobData;
	}

	public String getScheduleActionClass() {
		return scheduleActionClass;
	}

	public void setScheduleActionClass(String scheduleActionClass) {
		this.scheduleActionClass = scheduleActionClass;
	}


}

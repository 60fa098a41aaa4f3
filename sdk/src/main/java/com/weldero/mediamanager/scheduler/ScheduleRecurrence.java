/*
 * Holds when a schedule runs: a start time, an end time, one of five recurrence kinds and a
 * schedule string. All fields start null and are plain get/set pairs, so nothing here checks that
 * the end time follows the start time or that the fields agree with each other.
 */
package com.weldero.mediamanager.scheduler;

import java.io.Serializable;
import java.util.Date;

/**
 * ScheduleRecurrence value type of the mediamanager.scheduler area, carried between the server and its clients.
 */
public class ScheduleRecurrence implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The recurrence kinds, with CRON and RUN_ONCE alongside the daily, weekly and monthly kinds.
	 */
	public enum RecurrenceType {
		CRON, DAILY, MONTHLY, RUN_ONCE, WEEKLY
	}

	private Date startTime;
	private Date endTime;
	private RecurrenceType recurrenceType;
	/**
	 * Stored as given; nothing in this class checks this text against the recurrence type.
	 */
	private String scheduleString;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public RecurrenceType getRecurrenceType() {
		return recurrenceType;
	}

	public void setRecurrenceType(RecurrenceType recurrenceType) {
		this.recurrenceType = recurrenceType;
	}

	public String getScheduleString() {
		return scheduleString;
	}

	public void setScheduleString(String scheduleString) {
		this.scheduleString = scheduleString;
	}


}

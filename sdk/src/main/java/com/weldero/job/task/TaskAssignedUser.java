/*
 * Carries one assignee's view of a task: its TaskData, the status, and the start and end times. No
 * link to the Task or to the user is stored here.
 */
package com.weldero.job.task;

import java.io.Serializable;
import java.util.Date;

/**
 * TaskAssignedUser value type of the job.task area, carried between the server and its clients.
 */
public class TaskAssignedUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private TaskData taskData;
	/**
	 * COMPLETED or INPROGRESS; the times are independent Dates, with no check that end follows
	 * start.
	 */
	private TaskStatus status;
	private Date startTime;
	private Date endTime;

	public TaskData getTaskData() {
		return taskData;
	}

	public void setTaskData(TaskData taskData) {
		this.taskData = taskData;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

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


}

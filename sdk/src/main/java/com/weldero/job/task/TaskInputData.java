/*
 * Holds the inputs for a task: its name, due date, assigned users, user group and priority, as
 * plain properties with no checks.
 */
package com.weldero.job.task;

import java.io.Serializable;
import java.util.Date;

/**
 * TaskInputData value type of the job.task area, carried between the server and its clients.
 */
public class TaskInputData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskName;
	private Date dueDate;
	/**
	 * Users arrive as one String while the group is a Long id; the String is stored as given and
	 * not parsed here.
	 */
	private String userIds;
	private Long userGroupId;
	/**
	 * HIGH, MEDIUM or LOW, or null when unset.
	 */
	private TaskPriority priority;

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public TaskPriority getPriority() {
		return priority;
	}

	public void setPriority(TaskPriority priority) {
		this.priority = priority;
	}


}

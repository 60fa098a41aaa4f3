package com.weldero.job.task;

import java.io.Serializable;

/**
 * How many tasks (in the asked status) are assigned to one user.
 */
public class UserAssignedTasks implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private long taskCount;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(long taskCount) {
		this.taskCount = taskCount;
	}
}

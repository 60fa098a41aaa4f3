package com.weldero.job.task;

import java.io.Serializable;
import java.util.List;

/**
 * TaskCollection value type of the job.task area, carried between the server and its clients.
 */
public class TaskCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Task> tasks;

	public List<Task> getTasks() {
		return tasks;
	}

	public void setTasks(List<Task> tasks) {
		this.tasks = tasks;
	}


}

package com.weldero.job.task;

import java.io.Serializable;
import com.eldanex.common.CollectionSummary;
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

	private CollectionSummary collectionSummary;

	public CollectionSummary getCollectionSummary() {
		return collectionSummary;
	}

	public void setCollectionSummary(CollectionSummary collectionSummary) {
		this.collectionSummary = collectionSummary;
	}
}

package com.weldero.job.task;

import java.io.Serializable;

/**
 * UserAssignedTasks value type of the job.task area, carried between the server and its clients.
 */
public class UserAssignedTasks implements Serializable {

	private static final long serialVersionUID = 1L;
}

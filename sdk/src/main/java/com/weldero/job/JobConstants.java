package com.weldero.job;

import java.io.Serializable;

/**
 * JobConstants value type of the job area, carried between the server and its clients.
 */
public class JobConstants implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum AssigneeRole {
		INITIATOR, MANAGER, WATCHER
	}

	public enum AssigneeType {
		USER, USERGROUP
	}
}

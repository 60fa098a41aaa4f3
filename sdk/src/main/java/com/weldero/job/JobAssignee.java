package com.weldero.job;

import java.io.Serializable;

/**
 * JobAssignee value type of the job area, carried between the server and its clients.
 */
public class JobAssignee implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object assigneeRole;
	private String assigneeUserId;

	public Object getAssigneeRole() {
		return assigneeRole;
	}

	public void setAssigneeRole(Object assigneeRole) {
		this.assigneeRole = assigneeRole;
	}

	public String getAssigneeUserId() {
		return assigneeUserId;
	}

	public void setAssigneeUserId(String assigneeUserId) {
		this.assigneeUserId = assigneeUserId;
	}


}

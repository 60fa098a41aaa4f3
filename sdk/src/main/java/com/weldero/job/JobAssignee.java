package com.weldero.job;

import java.io.Serializable;

/**
 * JobAssignee value type of the job area, carried between the server and its clients.
 */
public class JobAssignee implements Serializable {

	private static final long serialVersionUID = 1L;

	private JobConstants.AssigneeRole assigneeRole;
	private String assigneeUserId;

	public JobConstants.AssigneeRole getAssigneeRole() {
		return assigneeRole;
	}

	public void setAssigneeRole(JobConstants.AssigneeRole assigneeRole) {
		this.assigneeRole = assigneeRole;
	}

	public String getAssigneeUserId() {
		return assigneeUserId;
	}

	public void setAssigneeUserId(String assigneeUserId) {
		this.assigneeUserId = assigneeUserId;
	}


}

/*
 * Serializable holder for one job assignee: a role (initiator, manager or watcher), a type (user
 * or user group) and an id string, with plain accessors and no checks.
 */
package com.weldero.job;

import com.weldero.job.JobConstants.AssigneeRole;
import com.weldero.job.JobConstants.AssigneeType;
import java.io.Serializable;

/**
 * JobAssigneeData value type of the job area, carried between the server and its clients.
 */
public class JobAssigneeData implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssigneeRole jobAssigneeRole;
	private AssigneeType jobAssigneeType;
	/**
	 * A plain String id, read together with jobAssigneeType; nothing here checks that the two
	 * agree.
	 */
	private String jobAssineeId;

	public AssigneeRole getJobAssigneeRole() {
		return jobAssigneeRole;
	}

	public void setJobAssigneeRole(AssigneeRole jobAssigneeRole) {
		this.jobAssigneeRole = jobAssigneeRole;
	}

	public AssigneeType getJobAssigneeType() {
		return jobAssigneeType;
	}

	public void setJobAssigneeType(AssigneeType jobAssigneeType) {
		this.jobAssigneeType = jobAssigneeType;
	}

	public String getJobAssineeId() {
		return jobAssineeId;
	}

	public void setJobAssineeId(String jobAssineeId) {
		this.jobAssineeId = jobAssineeId;
	}


}

/*
 * Pairs a user group id with one task count per user, each count held in a UserAssignedTasks
 * entry.
 */
package com.weldero.job.task;

import java.io.Serializable;
import java.util.List;

/**
 * UserGroupAssignedTasks value type of the job.task area, carried between the server and its clients.
 */
public class UserGroupAssignedTasks implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long userGroupId;
	/**
	 * Each entry holds a String user id and a primitive long count; the list is stored and
	 * returned as given, without copying.
	 */
	private List<UserAssignedTasks> taskAssignedParticipantList;

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public List<UserAssignedTasks> getTaskAssignedParticipantList() {
		return taskAssignedParticipantList;
	}

	public void setTaskAssignedParticipantList(List<UserAssignedTasks> taskAssignedParticipantList) {
		this.taskAssignedParticipantList = taskAssignedParticipantList;
	}


}

/*
 * Names who a task is assigned to: a list of user identifiers, a user group id, and an id of its
 * own.
 */
package com.weldero.job.task;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * TaskAssignees value type of the job.task area, carried between the server and its clients.
 */
public class TaskAssignees implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Users and group are separate fields; nothing here requires one, both or neither to be set.
	 */
	private List<UserIdentifier> userIds;
	private Long userGroupId;
	private Long id;

	public List<UserIdentifier> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<UserIdentifier> userIds) {
		this.userIds = userIds;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}


}

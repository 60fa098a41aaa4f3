/*
 * Serializable record linking a task id and a user id to a TaskAssignedUser object and a free-form
 * taskData string.
 */
package com.weldero.server.job.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.task.TaskAssignedUser;

import java.io.Serializable;

public class TaskAssignedUserEntity implements TeamsEntity, Serializable {

	private Long taskId;
	
	private UserIdentifier userId;
	
	private TaskAssignedUser taskAssignedUser;
	
	/**
	 * Kept as a plain string; nothing here parses or checks it.
	 */
	private String taskData;
	
	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}

	public TaskAssignedUser getTaskAssignedUser() {
		return taskAssignedUser;
	}

	public void setTaskAssignedUser(TaskAssignedUser taskAssignedUser) {
		this.taskAssignedUser = taskAssignedUser;
	}

	public String getTaskData() {
		return taskData;
	}

	public void setTaskData(String taskData) {
		this.taskData = taskData;
	}

	/**
	 * Returns null; identity rests on taskId and userId.
	 */
	public TeamsIdentifier getEntityId() {
		return null;
	}

}

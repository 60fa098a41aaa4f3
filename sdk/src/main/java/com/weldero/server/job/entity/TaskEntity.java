/*
 * Holds one task row: its Long id and name, its status, priority and members' accept level, and
 * the created, started, due and ended dates. It also records who started the task and who it is
 * assigned to, plus job fields named like those of JobEntity. Every accessor stores or returns the
 * field directly. Nothing is validated, defaulted or derived, and Date objects are shared with the
 * caller rather than copied.
 */
package com.weldero.server.job.entity;

import com.eldanex.user.UserIdentifier;
import com.weldero.job.task.TaskPriority;
import com.weldero.job.task.TaskStatus;
import java.io.Serializable;
import java.util.Date;

import com.weldero.job.task.TaskMembersAcceptLevel;

/**
 * Persistent TaskEntity record of the job.entity area, with the members the storage code uses.
 */
public class TaskEntity implements Serializable {

	/**
	 * Fixed at 1L, so adding or removing fields does not change the serial version. A stream
	 * written with other fields still reads, and any missing fields are left at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	private Date createTime;
	private Date startTime;
	private TaskStatus status;
	private Long jobInstanceId;
	/**
	 * Primitive, so a new task has notify false rather than null. Its getter is getNotify, not
	 * isNotify.
	 */
	private boolean notify;
	/**
	 * A UserIdentifier, whereas JobEntity keeps its user as a plain String.
	 */
	private UserIdentifier initiatorUserId;
	/**
	 * All assignees are held in this single String. This class defines no format for it and never
	 * splits it.
	 */
	private String assignedUserIds;
	private Long userGroupId;
	private String taskData;
	private Long id;
	private String name;
	private TaskPriority priority;
	private Date dueDate;
	private Date endTime;
	/**
	 * These job fields are held apart from any JobEntity, so setting one here changes nothing
	 * there.
	 */
	private String jobName;
	private Long jobId;
	private TaskMembersAcceptLevel membersAcceptLevel;
	private String jobType;
	private String initiatorFullname;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public Long getJobInstanceId() {
		return jobInstanceId;
	}

	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
	}

	public boolean getNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public UserIdentifier getInitiatorUserId() {
		return initiatorUserId;
	}

	public void setInitiatorUserId(UserIdentifier initiatorUserId) {
		this.initiatorUserId = initiatorUserId;
	}

	public String getAssignedUserIds() {
		return assignedUserIds;
	}

	public void setAssignedUserIds(String assignedUserIds) {
		this.assignedUserIds = assignedUserIds;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getTaskData() {
		return taskData;
	}

	public void setTaskData(String taskData) {
		this.taskData = taskData;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TaskPriority getPriority() {
		return priority;
	}

	public void setPriority(TaskPriority priority) {
		this.priority = priority;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public TaskMembersAcceptLevel getMembersAcceptLevel() {
		return membersAcceptLevel;
	}

	public void setMembersAcceptLevel(TaskMembersAcceptLevel membersAcceptLevel) {
		this.membersAcceptLevel = membersAcceptLevel;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getInitiatorFullname() {
		return initiatorFullname;
	}

	public void setInitiatorFullname(String initiatorFullname) {
		this.initiatorFullname = initiatorFullname;
	}


}

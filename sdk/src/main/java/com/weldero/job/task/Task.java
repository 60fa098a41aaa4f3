/*
 * Describes one task as returned by TaskService: its job's name and type, priority, due, start,
 * end and create times, status, initiator, assignees, member accept level and an optional nested
 * TaskData. All state is plain properties and nothing derives one field from another, so flags
 * such as pastDue and nextDue hold whatever the sender set.
 */
package com.weldero.job.task;

import java.io.Serializable;
import java.util.Date;

import com.eldanex.user.UserIdentifier;

/**
 * Task value type of the job.task area, carried between the server and its clients.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String jobName;
	private String jobType;
	/**
	 * One of HIGH, MEDIUM or LOW; TaskPriority maps them to 1, 2 and 3, so a lower value means a
	 * higher priority.
	 */
	private TaskPriority priority;
	private Date dueDate;
	private TaskData taskData;
	private Date endTime;
	/**
	 * Primitive booleans default to false, so a Task built without setting them reads as neither
	 * past due nor next due.
	 */
	private boolean pastDue;
	private boolean nextDue;
	private Date createTime;
	/**
	 * ALL, ANY or MAJORITY from TaskMembersAcceptLevel, or null when unset.
	 */
	private TaskMembersAcceptLevel membersAcceptLevel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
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

	public TaskData getTaskData() {
		return taskData;
	}

	public void setTaskData(TaskData taskData) {
		this.taskData = taskData;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean getPastDue() {
		return pastDue;
	}

	public void setPastDue(boolean pastDue) {
		this.pastDue = pastDue;
	}

	public boolean getNextDue() {
		return nextDue;
	}

	public void setNextDue(boolean nextDue) {
		this.nextDue = nextDue;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public TaskMembersAcceptLevel getMembersAcceptLevel() {
		return membersAcceptLevel;
	}

	public void setMembersAcceptLevel(TaskMembersAcceptLevel membersAcceptLevel) {
		this.membersAcceptLevel = membersAcceptLevel;
	}

	/**
	 * Primitive long, so an unset id reads as 0, whereas the boxed jobId reads as null.
	 */
	private long id;
	private Date startTime;
	/**
	 * COMPLETED or INPROGRESS, the only TaskStatus values, or null when unset.
	 */
	private TaskStatus status;
	private UserIdentifier initiatorUserId;
	private String initiatorFullname;
	private Long jobId;
	/**
	 * Here assignees are carried as one String for users and one String for the group, while
	 * TaskAssignees holds a list of UserIdentifier and a Long group id.
	 */
	private String assignedUsers;
	private String assignedUserGroup;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public UserIdentifier getInitiatorUserId() {
		return initiatorUserId;
	}

	public void setInitiatorUserId(UserIdentifier initiatorUserId) {
		this.initiatorUserId = initiatorUserId;
	}

	public String getInitiatorFullname() {
		return initiatorFullname;
	}

	public void setInitiatorFullname(String initiatorFullname) {
		this.initiatorFullname = initiatorFullname;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(String assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	public String getAssignedUserGroup() {
		return assignedUserGroup;
	}

	public void setAssignedUserGroup(String assignedUserGroup) {
		this.assignedUserGroup = assignedUserGroup;
	}


}

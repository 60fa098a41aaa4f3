/*
 * Links one assignee to a task with that assignee's own status and start and completion dates;
 * ReviewJobTask keeps a list of these and finds users through the assignee.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * One assignee of a review job task, with the assignee's own status and dates.
 */
public class ReviewJobTaskAssignDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier taskId;
	private ReviewJobParticipant taskAssignee;
	/**
	 * A per-user status, separate from the task-wide ReviewJobTaskStatus held on ReviewJobTask.
	 */
	private ReviewJobTaskUserStatus assignedTaskStatus;
	/**
	 * Both dates stay null until a setter is called; nothing here checks that completion comes
	 * after start.
	 */
	private Date startDate;
	private Date completedDate;

	public TeamsIdentifier getTaskId()
	{
		return taskId;
	}

	public void setTaskId(TeamsIdentifier taskId)
	{
		this.taskId = taskId;
	}

	public ReviewJobParticipant getTaskAssignee()
	{
		return taskAssignee;
	}

	public void setTaskAssignee(ReviewJobParticipant taskAssignee)
	{
		this.taskAssignee = taskAssignee;
	}

	public ReviewJobTaskUserStatus getAssignedTaskStatus()
	{
		return assignedTaskStatus;
	}

	public void setAssignedTaskStatus(ReviewJobTaskUserStatus assignedTaskStatus)
	{
		this.assignedTaskStatus = assignedTaskStatus;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getCompletedDate()
	{
		return completedDate;
	}

	public void setCompletedDate(Date completedDate)
	{
		this.completedDate = completedDate;
	}
}

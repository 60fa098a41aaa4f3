/*
 * Represents one step of a process instance as an inbox item: the step id, the owning instance id,
 * a name, a status, the assignee and a due date. It is a plain serializable bean that
 * ProcessStepCollection pages through. Its status comes from ProcessStepStatus, where AGENT marks
 * steps that the server runs.
 */
package com.eldanex.bpm;

import java.io.Serializable;
import java.util.Date;

/**
 * A step of a business process instance as an inbox item.
 */
public class ProcessStep implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ProcessStepId id;
	private ProcessInstanceId processInstanceId;
	private String name;
	private ProcessStepStatus status;
	private String assignee;
	/**
	 * Null when no due date was set.
	 */
	private Date dueDate;

	public ProcessStepId getId()
	{
		return id;
	}

	public void setId(ProcessStepId id)
	{
		this.id = id;
	}

	public ProcessInstanceId getProcessInstanceId()
	{
		return processInstanceId;
	}

	public void setProcessInstanceId(ProcessInstanceId processInstanceId)
	{
		this.processInstanceId = processInstanceId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ProcessStepStatus getStatus()
	{
		return status;
	}

	public void setStatus(ProcessStepStatus status)
	{
		this.status = status;
	}

	public String getAssignee()
	{
		return assignee;
	}

	public void setAssignee(String assignee)
	{
		this.assignee = assignee;
	}

	public Date getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}
}

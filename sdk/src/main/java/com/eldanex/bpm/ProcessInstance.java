/*
 * Describes one business process instance: its id, the definition it was started from, a name, the
 * initiator, a status, start and end dates, its context and the client details. The type parameter
 * C fixes the context class. For example, an instance declared as
 * ProcessInstance<ExportJobProcessContext> returns an ExportJobProcessContext from
 * getProcessInstanceContext without a cast. All fields start null and change only through the
 * setters.
 */
package com.eldanex.bpm;

import java.io.Serializable;
import java.util.Date;

/**
 * A running or finished business process instance: its id, definition, initiator, status and context.
 */
public class ProcessInstance<C extends ProcessInstanceContext> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ProcessInstanceId id;
	private ProcessDefinitionId processDefinitionId;
	private String name;
	/**
	 * The field and its accessors use the spelling initatorId. Renaming them changes the bean
	 * property name that callers see and the field name that Java serialization writes.
	 */
	private String initatorId;
	private ProcessInstanceStatus status;
	private Date startDate;
	private Date endDate;
	private C processInstanceContext;
	private ProcessDetails processDetails;

	public ProcessInstanceId getId()
	{
		return id;
	}

	public void setId(ProcessInstanceId id)
	{
		this.id = id;
	}

	public ProcessDefinitionId getProcessDefinitionId()
	{
		return processDefinitionId;
	}

	public void setProcessDefinitionId(ProcessDefinitionId processDefinitionId)
	{
		this.processDefinitionId = processDefinitionId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getInitatorId()
	{
		return initatorId;
	}

	public void setInitatorId(String initatorId)
	{
		this.initatorId = initatorId;
	}

	public ProcessInstanceStatus getStatus()
	{
		return status;
	}

	public void setStatus(ProcessInstanceStatus status)
	{
		this.status = status;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public C getProcessInstanceContext()
	{
		return processInstanceContext;
	}

	public void setProcessInstanceContext(C processInstanceContext)
	{
		this.processInstanceContext = processInstanceContext;
	}

	public ProcessDetails getProcessDetails()
	{
		return processDetails;
	}

	public void setProcessDetails(ProcessDetails processDetails)
	{
		this.processDetails = processDetails;
	}
}

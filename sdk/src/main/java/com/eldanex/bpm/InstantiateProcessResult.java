/*
 * Holds what starting a business process returned: the definition id, the new instance id, a
 * context, and the messages given when the rules refused the start. It is a plain serializable
 * bean, and every setter stores its value as passed without checking it.
 */
package com.eldanex.bpm;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of starting a business process: the new instance, or why the rules refused it.
 */
public class InstantiateProcessResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ProcessDefinitionId processDefinitionId;
	private ProcessInstanceId processInstanceId;
	private ProcessInstanceContext alteredContext;
	/**
	 * The list reference is stored and returned as given, so changes a caller later makes to that
	 * list show through this result.
	 */
	private List<String> failureMessages;

	public ProcessDefinitionId getProcessDefinitionId()
	{
		return processDefinitionId;
	}

	public void setProcessDefinitionId(ProcessDefinitionId processDefinitionId)
	{
		this.processDefinitionId = processDefinitionId;
	}

	public ProcessInstanceId getProcessInstanceId()
	{
		return processInstanceId;
	}

	public void setProcessInstanceId(ProcessInstanceId processInstanceId)
	{
		this.processInstanceId = processInstanceId;
	}

	public ProcessInstanceContext getAlteredContext()
	{
		return alteredContext;
	}

	public void setAlteredContext(ProcessInstanceContext alteredContext)
	{
		this.alteredContext = alteredContext;
	}

	public List<String> getFailureMessages()
	{
		return failureMessages;
	}

	public void setFailureMessages(List<String> failureMessages)
	{
		this.failureMessages = failureMessages;
	}
}

/*
 * Pairs a notification step, identified by its step id and the id of its process instance, with
 * the message shown to the user and the user's response text. All four fields start null until set
 * and are stored without checks.
 */
package com.eldanex.bpm;

import java.io.Serializable;

/**
 * A notification step of a business process and the user's response to it.
 */
public class ProcessNotification implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ProcessStepId processStepId;
	private ProcessInstanceId processInstanceId;
	private String message;
	private String response;

	public ProcessStepId getProcessStepId()
	{
		return processStepId;
	}

	public void setProcessStepId(ProcessStepId processStepId)
	{
		this.processStepId = processStepId;
	}

	public ProcessInstanceId getProcessInstanceId()
	{
		return processInstanceId;
	}

	public void setProcessInstanceId(ProcessInstanceId processInstanceId)
	{
		this.processInstanceId = processInstanceId;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getResponse()
	{
		return response;
	}

	public void setResponse(String response)
	{
		this.response = response;
	}
}

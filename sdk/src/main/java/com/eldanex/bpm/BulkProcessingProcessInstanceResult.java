package com.eldanex.bpm;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of setting the status of a process instance and its subprocesses: result code and the instances that did or did not change.
 */
public class BulkProcessingProcessInstanceResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int resultCode;
	private List<ProcessInstance> successfulObjects;
	private List<ProcessInstance> failedObjects;

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public List<ProcessInstance> getSuccessfulObjects()
	{
		return successfulObjects;
	}

	public void setSuccessfulObjects(List<ProcessInstance> successfulObjects)
	{
		this.successfulObjects = successfulObjects;
	}

	public List<ProcessInstance> getFailedObjects()
	{
		return failedObjects;
	}

	public void setFailedObjects(List<ProcessInstance> failedObjects)
	{
		this.failedObjects = failedObjects;
	}
}

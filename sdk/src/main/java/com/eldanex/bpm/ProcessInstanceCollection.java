/*
 * Holds one page of process instances and a total count that is kept apart from the list. This
 * lets a client tell how many instances exist beyond the page; totalCount is 0 and the list is
 * null until they are set.
 */
package com.eldanex.bpm;

import java.io.Serializable;
import java.util.List;

/**
 * A page of process instances.
 */
public class ProcessInstanceCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<ProcessInstance> processInstances;
	private long totalCount;

	public List<ProcessInstance> getProcessInstances()
	{
		return processInstances;
	}

	public void setProcessInstances(List<ProcessInstance> processInstances)
	{
		this.processInstances = processInstances;
	}

	public long getTotalCount()
	{
		return totalCount;
	}

	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}
}

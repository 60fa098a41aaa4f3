/*
 * Holds one page of process steps and a total count that is kept apart from the list. The long
 * totalCount defaults to 0 and the list to null until they are set.
 */
package com.eldanex.bpm;

import java.io.Serializable;
import java.util.List;

/**
 * A page of process steps.
 */
public class ProcessStepCollection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private List<ProcessStep> processSteps;
	private long totalCount;

	public List<ProcessStep> getProcessSteps()
	{
		return processSteps;
	}

	public void setProcessSteps(List<ProcessStep> processSteps)
	{
		this.processSteps = processSteps;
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

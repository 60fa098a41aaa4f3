/*
 * Describes a process instance search: the statuses to match, the page and page size to return,
 * and whether each instance's process data is loaded. page and count default to 0 and
 * loadProcessData to false until they are set.
 */
package com.eldanex.bpm;

import java.io.Serializable;

/**
 * Which process instances a search returns, and whether their process data is loaded.
 */
public class ProcessInstanceRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as given, not copied.
	 */
	private ProcessInstanceStatus[] statuses;
	private int page;
	private int count;
	private boolean loadProcessData;

	public ProcessInstanceStatus[] getStatuses()
	{
		return statuses;
	}

	public void setStatuses(ProcessInstanceStatus[] statuses)
	{
		this.statuses = statuses;
	}

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public boolean isLoadProcessData()
	{
		return loadProcessData;
	}

	public void setLoadProcessData(boolean loadProcessData)
	{
		this.loadProcessData = loadProcessData;
	}
}

/*
 * Describes an inbox search for process steps: the statuses to match, the page and page size, and
 * a language. page and count are ints that default to 0, while statuses and language default to
 * null.
 */
package com.eldanex.bpm;

import java.io.Serializable;

/**
 * Which process steps an inbox search returns.
 */
public class ProcessStepRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ProcessStepStatus[] statuses;
	private int page;
	private int count;
	private String language;

	public ProcessStepStatus[] getStatuses()
	{
		return statuses;
	}

	public void setStatuses(ProcessStepStatus[] statuses)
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

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}
}

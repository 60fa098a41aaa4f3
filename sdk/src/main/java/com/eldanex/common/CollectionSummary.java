package com.eldanex.common;

import java.io.Serializable;
import java.util.Map;

/**
 * The summary of a page of a larger result: how many items there are in all, which page
 * (offset and limit) this is and how many items it holds.
 */
public class CollectionSummary implements Serializable
{
	private Map<String, Long> groupToCountMap;
	private static final long serialVersionUID = 1L;

	private int totalNumberOfItems;
	private int actualCountOfItems;
	private int offset;
	private int limit;

	public int getTotalNumberOfItems()
	{
		return totalNumberOfItems;
	}

	public void setTotalNumberOfItems(int totalNumberOfItems)
	{
		this.totalNumberOfItems = totalNumberOfItems;
	}

	/**
	 * Sets the total from a count query's long result.
	 */
	public void setTotalNumberOfItems(Long totalNumberOfItems)
	{
		this.totalNumberOfItems = totalNumberOfItems == null ? 0 : totalNumberOfItems.intValue();
	}

	public int getActualCountOfItems()
	{
		return actualCountOfItems;
	}

	public void setActualCountOfItems(int actualCountOfItems)
	{
		this.actualCountOfItems = actualCountOfItems;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	/**
	 * @return the number of items per group (e.g. per content type)
	 */
	public Map<String, Long> getGroupToCountMap()
	{
		return groupToCountMap;
	}

	public void setGroupToCountMap(Map<String, Long> groupToCountMap)
	{
		this.groupToCountMap = groupToCountMap;
	}
}

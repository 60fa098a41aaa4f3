package com.eldanex.event;

import java.io.Serializable;
import java.util.Date;

/**
 * What audit events of one asset or folder to read: the object (id and type: "container" for a
 * folder), optional event ids (comma-separated; else the audit setting of the object type), user,
 * time range, sorting and the page (start index, count; a count of 0 means no limit).
 */
public class AuditActivityRequestCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The fields audit events can be sorted by, with the sort parameter (prompt) that names each. */
	public enum AuditSortByField
	{
		USER("user"), TIME("time"), EVENT_ID("eventId"), DESCRIPTION("description");

		private final String prompt;

		AuditSortByField(String prompt)
		{
			this.prompt = prompt;
		}

		public String getPrompt()
		{
			return prompt;
		}
	}

	private String assetId;
	private String assetType;
	private String eventType;
	private String userId;
	private Date startDate;
	private Date endDate;
	private String sortParameter;
	private boolean ascendingSort;
	private int startIndex;
	private int count;

	public String getAssetId()
	{
		return assetId;
	}

	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}

	public String getAssetType()
	{
		return assetType;
	}

	public void setAssetType(String assetType)
	{
		this.assetType = assetType;
	}

	public String getEventType()
	{
		return eventType;
	}

	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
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

	public String getSortParameter()
	{
		return sortParameter;
	}

	public void setSortParameter(String sortParameter)
	{
		this.sortParameter = sortParameter;
	}

	public boolean isAscendingSort()
	{
		return ascendingSort;
	}

	public void setAscendingSort(boolean ascendingSort)
	{
		this.ascendingSort = ascendingSort;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}

package com.eldanex.video;

import java.io.Serializable;

/**
 * TODO
 */
public class VideoJobRetrievalRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object /*?*/ searchCriteria;
	private String searchCriteriaValue;
	private Object /*?*/ sortCriteria;
	private Object /*?*/ sortOrder;
	private Object /*?*/ status;

	public Object /*?*/ getSearchCriteria()
	{
		return searchCriteria;
	}

	public void setSearchCriteria(Object /*?*/ searchCriteria)
	{
		this.searchCriteria = searchCriteria;
	}

	public String getSearchCriteriaValue()
	{
		return searchCriteriaValue;
	}

	public void setSearchCriteriaValue(String searchCriteriaValue)
	{
		this.searchCriteriaValue = searchCriteriaValue;
	}

	public Object /*?*/ getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(Object /*?*/ sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

	public Object /*?*/ getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(Object /*?*/ sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public Object /*?*/ getStatus()
	{
		return status;
	}

	public void setStatus(Object /*?*/ status)
	{
		this.status = status;
	}

	/*?OTHER variable CriteriaType  // VideoTranscodeJobStorageManager.java:180; VideoTranscodeJobStorageManager.java:191
	   if( (null != request.getSearchCriteria()) && (request.getSearchCriteria().name().equals(VideoJobRetrievalRequest.CriteriaType.ASSET_NAME.name()))){ */

	/*?OTHER variable SortOrder  // VideoTranscodeJobStorageManager.java:204; VideoTranscodeJobStorageManager.java:216
	   if(request.getSortOrder().name().equals(VideoJobRetrievalRequest.SortOrder.ASC.name())){ */
}

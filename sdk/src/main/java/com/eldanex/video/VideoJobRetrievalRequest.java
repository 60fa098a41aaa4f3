package com.eldanex.video;

import java.io.Serializable;

/**
 * Which video transcode jobs to list: those in one state, optionally filtered on asset name or import user (a value with * and ? wildcards) and sorted on asset name or import date.
 */
public class VideoJobRetrievalRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * What a filter or sort applies to.
	 */
	public enum CriteriaType
	{
		ASSET_NAME,
		IMPORT_USER,
		IMPORT_DT
	}

	/**
	 * Sort direction.
	 */
	public enum SortOrder
	{
		ASC,
		DESC
	}

	private CriteriaType searchCriteria;
	private String searchCriteriaValue;
	private CriteriaType sortCriteria;
	private SortOrder sortOrder;
	private VideoConstants.VideoTranscodeStatus status;

	public CriteriaType getSearchCriteria()
	{
		return searchCriteria;
	}

	public void setSearchCriteria(CriteriaType searchCriteria)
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

	public CriteriaType getSortCriteria()
	{
		return sortCriteria;
	}

	public void setSortCriteria(CriteriaType sortCriteria)
	{
		this.sortCriteria = sortCriteria;
	}

	public SortOrder getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public VideoConstants.VideoTranscodeStatus getStatus()
	{
		return status;
	}

	public void setStatus(VideoConstants.VideoTranscodeStatus status)
	{
		this.status = status;
	}


}

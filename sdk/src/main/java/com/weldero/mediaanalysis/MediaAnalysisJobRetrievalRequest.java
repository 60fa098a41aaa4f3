/*
 * Describes one query over queue entries: an optional status filter, one criterion with the value
 * to search by, and a criterion and direction to sort by. The bean only carries these choices;
 * their meaning comes from whatever runs the query.
 */
package com.weldero.mediaanalysis;

import java.io.Serializable;


/**
 * MediaAnalysisJobRetrievalRequest value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MediaAnalysisJobRetrievalRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One enum serves as both the search criterion and the sort criterion, so any of its six
	 * constants can be set in either role.
	 */
	public enum CriteriaType {
		ASSET_ID, ASSET_NAME, END_DT, QUEUED_DT, QUEUE_STATUS, START_DT
	}

	public enum SortOrder {
		ASC, DESC
	}

	private MediaAnalysisQueueStatus status;
	/**
	 * This is kept as text whatever the criterion is, including the date criteria END_DT,
	 * QUEUED_DT and START_DT.
	 */
	private String searchCriteriaValue;
	private CriteriaType searchCriteria;
	private CriteriaType sortCriteria;
	private SortOrder sortOrder;

	public MediaAnalysisQueueStatus getStatus() {
		return status;
	}

	public void setStatus(MediaAnalysisQueueStatus status) {
		this.status = status;
	}

	public String getSearchCriteriaValue() {
		return searchCriteriaValue;
	}

	public void setSearchCriteriaValue(String searchCriteriaValue) {
		this.searchCriteriaValue = searchCriteriaValue;
	}

	public CriteriaType getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(CriteriaType searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public CriteriaType getSortCriteria() {
		return sortCriteria;
	}

	public void setSortCriteria(CriteriaType sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}


}

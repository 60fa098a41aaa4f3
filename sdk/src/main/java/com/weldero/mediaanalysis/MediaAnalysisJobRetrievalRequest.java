package com.weldero.mediaanalysis;

import java.io.Serializable;

import com.weldero.job.task.SortTaskField;

/**
 * MediaAnalysisJobRetrievalRequest value type of the mediaanalysis area, carried between the server and its clients.
 */
public class MediaAnalysisJobRetrievalRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CriteriaType {
		ASSET_ID, ASSET_NAME, END_DT, QUEUED_DT, QUEUE_STATUS, START_DT
	}

	public enum SortOrder {
		ASC
	}

	private Object status;
	private String searchCriteriaValue;
	private Object searchCriteria;
	private SortTaskField sortCriteria;
	private Object sortOrder;

	public Object getStatus() {
		return status;
	}

	public void setStatus(Object status) {
		this.status = status;
	}

	public String getSearchCriteriaValue() {
		return searchCriteriaValue;
	}

	public void setSearchCriteriaValue(String searchCriteriaValue) {
		this.searchCriteriaValue = searchCriteriaValue;
	}

	public Object getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(Object searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SortTaskField getSortCriteria() {
		return sortCriteria;
	}

	public void setSortCriteria(SortTaskField sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public Object getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Object sortOrder) {
		this.sortOrder = sortOrder;
	}


}

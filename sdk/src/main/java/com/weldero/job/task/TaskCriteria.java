package com.weldero.job.task;

import java.io.Serializable;
import java.util.Map;

/**
 * TaskCriteria value type of the job.task area, carried between the server and its clients.
 */
public class TaskCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean loadCountsOnly;
	private int pageNumber;
	private int pageSize;
	private boolean loadTaskData;
	private boolean loadAssetDetails;
	private int assetIdsLimit;
	private Map<String, Object> sortCriteria;
	private Object status;
	private Object priority;
	private Object jobName;
	private Object startDate;
	private Object endDate;
	private Object dueDate;

	public boolean isLoadCountsOnly() {
		return loadCountsOnly;
	}

	public void setLoadCountsOnly(boolean loadCountsOnly) {
		this.loadCountsOnly = loadCountsOnly;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isLoadTaskData() {
		return loadTaskData;
	}

	public void setLoadTaskData(boolean loadTaskData) {
		this.loadTaskData = loadTaskData;
	}

	public boolean isLoadAssetDetails() {
		return loadAssetDetails;
	}

	public void setLoadAssetDetails(boolean loadAssetDetails) {
		this.loadAssetDetails = loadAssetDetails;
	}

	public int getAssetIdsLimit() {
		return assetIdsLimit;
	}

	public void setAssetIdsLimit(int assetIdsLimit) {
		this.assetIdsLimit = assetIdsLimit;
	}

	public Map<String, Object> getSortCriteria() {
		return sortCriteria;
	}

	public void setSortCriteria(Map<String, Object> sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public Object getStatus() {
		return status;
	}

	public void setStatus(Object status) {
		this.status = status;
	}

	public Object getPriority() {
		return priority;
	}

	public void setPriority(Object priority) {
		this.priority = priority;
	}

	public Object getJobName() {
		return jobName;
	}

	public void setJobName(Object jobName) {
		this.jobName = jobName;
	}

	public Object getStartDate() {
		return startDate;
	}

	public void setStartDate(Object startDate) {
		this.startDate = startDate;
	}

	public Object getEndDate() {
		return endDate;
	}

	public void setEndDate(Object endDate) {
		this.endDate = endDate;
	}

	public Object getDueDate() {
		return dueDate;
	}

	public void setDueDate(Object dueDate) {
		this.dueDate = dueDate;
	}


}

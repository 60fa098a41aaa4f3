/*
 * Bundles the options of a task query passed to TaskService.retrieveTasks. These cover paging;
 * what to load (counts only, task data, asset details and how many asset ids); sort order; and
 * filters on status, priority, job name and the start, end and due date ranges. The object only
 * stores the values and applies none of them itself.
 */
package com.weldero.job.task;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.common.ServerConfigurationConstants.DynamicDateRange;
import java.io.Serializable;
import java.util.Map;

/**
 * TaskCriteria value type of the job.task area, carried between the server and its clients.
 */
public class TaskCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean loadCountsOnly;
	/**
	 * Primitive ints default to 0, so criteria with no paging set carry pageNumber 0 and pageSize
	 * 0; assetIdsLimit likewise defaults to 0.
	 */
	private int pageNumber;
	private int pageSize;
	private boolean loadTaskData;
	private boolean loadAssetDetails;
	private int assetIdsLimit;
	/**
	 * Keys are SortTaskField values (DUE_DATE, JOB_TYPE, PRIORITY, STATUS, TASK_NAME) and the
	 * values are untyped Object; being a map, it holds at most one entry per field.
	 */
	private Map<SortTaskField, Object> sortCriteria;
	/**
	 * Filter fields are references that stay null until set, unlike the boolean and int options
	 * above, which always hold a value.
	 */
	private TaskStatus status;
	private TaskPriority priority;
	private String jobName;
	private DynamicDateRange startDate;
	private DynamicDateRange endDate;
	private DueDateRange dueDate;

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

	public Map<SortTaskField, Object> getSortCriteria() {
		return sortCriteria;
	}

	public void setSortCriteria(Map<SortTaskField, Object> sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public TaskPriority getPriority() {
		return priority;
	}

	public void setPriority(TaskPriority priority) {
		this.priority = priority;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public DynamicDateRange getStartDate() {
		return startDate;
	}

	public void setStartDate(DynamicDateRange startDate) {
		this.startDate = startDate;
	}

	public DynamicDateRange getEndDate() {
		return endDate;
	}

	public void setEndDate(DynamicDateRange endDate) {
		this.endDate = endDate;
	}

	public DueDateRange getDueDate() {
		return dueDate;
	}

	public void setDueDate(DueDateRange dueDate) {
		this.dueDate = dueDate;
	}


}

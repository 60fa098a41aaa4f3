/*
 * Holds the filters, paging, sorting and load options for listing job instances, as taken by
 * JobPluginService.retrieveJobInstances and the remote retrieveJobs. Every field is plain storage
 * with no checks: the ints start at zero, the booleans at false and the objects at null. How an
 * unset filter is read is left to the receiving service. The load flags repeat those of
 * JobCriteria.
 */
package com.weldero.job;

import com.weldero.common.SortOrder;
import com.eldanex.common.ServerConfigurationConstants.DynamicDateRange;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * JobListCriteria value type of the job area, carried between the server and its clients.
 */
public class JobListCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes several statuses, unlike the single Status on JobInstance. Null and an empty list are
	 * distinct values here.
	 */
	private List<Status> status;
	/**
	 * Both this list of job types and the single jobType further down are kept, and the class does
	 * not reconcile them.
	 */
	private List<String> jobTypes;
	private boolean loadCountsOnly;
	/**
	 * Neither the page number nor the page size is range-checked, and both default to zero.
	 */
	private int pageNumber;
	private int pageSize;
	private DynamicDateRange startDate;
	private DynamicDateRange endDate;
	/**
	 * A plain int, so zero cannot be told apart from unset.
	 */
	private int pastDaysOffset;
	private boolean loadJobDetails;
	private boolean loadAssetDetails;
	private Integer assetIdsLimit;
	/**
	 * Maps each SortField to a direction and is kept as given. A HashMap holds no key order, while
	 * a LinkedHashMap keeps insertion order.
	 */
	private Map<SortField, SortOrder> sortCriteria;
	private String jobType;
	private boolean loadDownloadableJobsOnly;
	private boolean loadJobContext;
	private boolean loadSteps;

	public List<Status> getStatus() {
		return status;
	}

	public void setStatus(List<Status> status) {
		this.status = status;
	}

	public List<String> getJobTypes() {
		return jobTypes;
	}

	public void setJobTypes(List<String> jobTypes) {
		this.jobTypes = jobTypes;
	}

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

	public int getPastDaysOffset() {
		return pastDaysOffset;
	}

	public void setPastDaysOffset(int pastDaysOffset) {
		this.pastDaysOffset = pastDaysOffset;
	}

	public boolean isLoadJobDetails() {
		return loadJobDetails;
	}

	public void setLoadJobDetails(boolean loadJobDetails) {
		this.loadJobDetails = loadJobDetails;
	}

	public boolean isLoadAssetDetails() {
		return loadAssetDetails;
	}

	public void setLoadAssetDetails(boolean loadAssetDetails) {
		this.loadAssetDetails = loadAssetDetails;
	}

	public Integer getAssetIdsLimit() {
		return assetIdsLimit;
	}

	public void setAssetIdsLimit(Integer assetIdsLimit) {
		this.assetIdsLimit = assetIdsLimit;
	}

	public Map<SortField, SortOrder> getSortCriteria() {
		return sortCriteria;
	}

	public void setSortCriteria(Map<SortField, SortOrder> sortCriteria) {
		this.sortCriteria = sortCriteria;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public boolean isLoadDownloadableJobsOnly() {
		return loadDownloadableJobsOnly;
	}

	public void setLoadDownloadableJobsOnly(boolean loadDownloadableJobsOnly) {
		this.loadDownloadableJobsOnly = loadDownloadableJobsOnly;
	}

	public boolean isLoadJobContext() {
		return loadJobContext;
	}

	public void setLoadJobContext(boolean loadJobContext) {
		this.loadJobContext = loadJobContext;
	}

	public boolean isLoadSteps() {
		return loadSteps;
	}

	public void setLoadSteps(boolean loadSteps) {
		this.loadSteps = loadSteps;
	}


}

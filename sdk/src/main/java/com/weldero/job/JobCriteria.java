/*
 * Carries the options for reading one job: four load flags, all false on a new instance, and a
 * nullable asset id limit. JobServices.retrieveJob passes it unchanged to the remote
 * JobService.retrieveJob. Its loadJobContext and loadSteps flags share their names with the two
 * booleans of JobPluginService.retrieveJobInstance.
 */
package com.weldero.job;

import java.io.Serializable;

/**
 * JobCriteria value type of the job area, carried between the server and its clients.
 */
public class JobCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean loadJobContext;
	private boolean loadSteps;
	private boolean loadJobDetails;
	private boolean loadAssetDetails;
	/**
	 * Boxed Integer, so null stays distinct from any number, zero included.
	 */
	private Integer assetIdsLimit;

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


}

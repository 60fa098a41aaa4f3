/*
 * Fetches one page of deleted assets that match an AssetDeleteCriteria. The criteria, page number
 * and page size come from the constructor, and setters can replace the page fields before
 * executeTask runs. executeTask passes all three, with the session and storage context, to the
 * storage manager and returns its list as is.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveDeletedPagedAssetsTask extends
		TeamsTask<List<Asset>> {

	private static final Log log = LogFactory
			.getLog(RetrieveDeletedPagedAssetsTask.class);

	/**
	 * These fields are boxed, so the page number and size may be null, and they reach the storage
	 * manager unchanged.
	 */
	Integer pageNumber = null;

	Integer pageSize = null;
	
	private AssetDeleteCriteria assetDeleteCriteria = null;

	public RetrieveDeletedPagedAssetsTask(AssetDeleteCriteria assetDeleteCriteria, Integer pageNumber, Integer pageSize) {
		this.assetDeleteCriteria = assetDeleteCriteria;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}
	
	protected TaskResult<List<Asset>> executeTask(
			TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveDeletedPagedAssetsTask : executeTask()");

		List<Asset> assets = AssetEntityStorageManager.getInstance()
				.retrieveDeletedPagedAssets(assetDeleteCriteria, session, pageNumber, pageSize, request.getStorageContext());

		TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();
		// Besides the list size, this log line records whether the session belongs to a system
		// administrator, and the task uses that flag nowhere else.
		log.debug("Total eligible deleted assets " + assets.size()
				+ " isAdminUser " + session.isSystemAdministrator());
		result.setResultObject(assets);

		log.trace("<<executeTask()");
		return result;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	/**
	 * These accessors work on the paging fields, so a setter call after construction changes which
	 * page the next executeTask fetches.
	 */
	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

}

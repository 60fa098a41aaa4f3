/*
 * Retrieves one page of deleted asset entities that match an AssetDeleteCriteria and returns the
 * plain Asset objects taken from them as a list. The criteria, page number and page size come from
 * the constructor, and the page fields may be replaced through their setters. All three are handed
 * unchanged to the storage manager together with the session and the storage context.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetDeleteCriteria;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveDeletedPagedAssetsTask extends TeamsTask<List<Asset>> {

	private final static Log log = LogFactory.getLog(RetrieveDeletedPagedAssetsTask.class);
	
	/**
	 * These are boxed Integers, so null is a possible value and is passed to the storage query
	 * without conversion.
	 */
	Integer pageNumber = null;
	Integer pageSize = null;
	private  AssetDeleteCriteria assetDeleteCriteria = null;
	

	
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
	

	public RetrieveDeletedPagedAssetsTask( AssetDeleteCriteria assetDeleteCriteria, Integer pageNumber, Integer pageSize) {
		this.assetDeleteCriteria = assetDeleteCriteria;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected TaskResult<List<Asset>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveDeletedPagedAssetsTask : executeTask()");
		
		// Paging and criteria matching are done by the storage manager; this task only unwraps the
		// entities it gets back.
		AssetEntity[] assets = AssetEntityStorageManager.getInstance()
				.retrieveDeletedPagedAssets(
						assetDeleteCriteria,
						session, pageNumber, pageSize,
						request.getStorageContext());

		TaskResult<List<Asset>> result = new TaskResult<List<Asset>>();
		List<Asset> assetList = new ArrayList<Asset>();
		
		log.debug("Filtering out assets without delete_asset permission");
		// Every returned entity contributes its asset, in array order. A null or empty array
		// yields an empty list, never null.
		if (assets != null && assets.length > 0) {
				for (int i = 0; i < assets.length; i++) {	
					assetList.add(assets[i].getAsset());
				}
		}

		
		// The administrator flag is only logged here and does not change which assets are
		// returned.
		log.debug("Total eligible deleted assets "+assetList.size()+" isAdminUser "+session.isSystemAdministrator());
		result.setResultObject(assetList);

		log.trace("<<executeTask()");

		return result;
	}

	/**
	 * Empty, so null criteria or null page values are not rejected at this stage.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {


	}
	

}

/*
 * Returns the identifiers of deleted assets for the session, as a list obtained from the asset
 * entity storage manager and set directly as the task result. Unlike the task that returns deleted
 * asset entities, no permission filtering is applied here, so the list comes back exactly as the
 * manager produced it.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *	Retrieve users assets to be restored
 *
 */
public final class RetrieveDeletedAssetsIdsTask extends TeamsTask<List<AssetIdentifier>>  {

	private final static Log log = LogFactory.getLog(RetrieveDeletedAssetsTask.class);
	
	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>RetrieveDeletedAssetsIdsTask()");
		// Only the session and the storage context are passed, since the task has no fields of its
		// own and uses the implicit default constructor.
		List<AssetIdentifier> assets = AssetEntityStorageManager.getInstance().retrieveDeletedAssetIds(session, request.getStorageContext());

		TaskResult<List<AssetIdentifier>> result = new TaskResult<List<AssetIdentifier>>();
		result.setResultObject(assets);

		log.trace("<<RetrieveDeletedAssetsIdsTask()");

		return result;
	}

	/**
	 * Empty because the task carries no parameters to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		

	}

}

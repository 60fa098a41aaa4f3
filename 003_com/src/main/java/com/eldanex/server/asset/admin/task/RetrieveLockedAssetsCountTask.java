/*
 * Returns the count of locked assets that the storage manager reports for the caller's session and
 * storage context, and logs the value at debug level. It takes no parameters, unlike the paged
 * locked-assets task that lists the assets themselves.
 */
package com.eldanex.server.asset.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Retrieve number for users assets to be unlocked
 *
 */
public final class RetrieveLockedAssetsCountTask extends TeamsTask<Integer> {

	private final static Log log = LogFactory.getLog(RetrievePagedLockedAssetsTask.class);
	
	/**
	 * The task has no state to set, so the constructor does nothing.
	 */
	public RetrieveLockedAssetsCountTask() {

	}
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveLockedAssetsCountTask : executeTask()");
		// The Integer is used as returned; a null would show as "null" in the debug line and
		// become the result object.
		Integer count =  AssetEntityStorageManager.getInstance().retrieveLockedAssetsCount(session, request.getStorageContext());
		log.debug("Total number of eligible locked assets  are "+count);
		TaskResult<Integer> result = new TaskResult<Integer>();
		result.setResultObject(count);
		log.trace("<<RetrieveLockedAssetsCountTask : executeTask()");
		return result;
	}
}

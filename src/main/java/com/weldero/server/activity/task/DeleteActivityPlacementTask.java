/*
 * Removes the placement information stored for an activity definition id, then clears the remote
 * ACTIVITY_INFO cache category so that other servers drop cached activity data. No lock or
 * existence check is made before the delete.
 */
package com.weldero.server.activity.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task deletes Activity Placement information
 * 
 * 
 */
public class DeleteActivityPlacementTask extends TeamsTask<Void> {
	private static final Log log = LogFactory
			.getLog(DeleteActivityPlacementTask.class);
	/**
	 * Holds ActivityId
	 */
	private TeamsIdentifier activityId;

	/**
	 * Constructor which takes ActivityId as argument
	 * 
	 * @param activityId
	 */
	public DeleteActivityPlacementTask(TeamsIdentifier activityId) {
		this.activityId = activityId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// A null id is rejected before executeTask, which logs and deletes by this id.
		super.assertParameterNotNull("activityId", activityId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask() .. DeleteActivityPlacementTask");
		log.debug("Deleting activity placement. Activity Definition Id - " + activityId);
		// Deletion runs before the cache clear, so other servers reload data that already reflects
		// the removal.
		ActivityStorageManager.getInstance().deleteActivityPlacement(
				activityId, request.getStorageContext());
		CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "ACTIVITY_INFO" });
		// Only the ACTIVITY_INFO category is cleared; the result carries no value.
		cachemanagerbroadcasthelper.clearRemoteCacheCategories();
		TaskResult<Void> taskResult = new TaskResult<Void>();
		log.trace("<<executeTask() ..DeleteActivityPlacementTask");
		return taskResult;
	}
}

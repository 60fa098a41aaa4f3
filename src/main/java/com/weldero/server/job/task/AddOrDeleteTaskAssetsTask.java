/*
 * Adds and removes asset links for a single task through TaskStorageManager under the request's
 * storage context. New links are saved first and removals run second, each skipped when its list
 * is null or empty. Both steps describe a link as a TaskAssetEntity holding the task id and one
 * asset id. The two-argument constructor leaves the delete list null, so that form only adds.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.TaskAssetEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This task will add or delete the given assets to/from the given task.
 * 
 *
 */
public class AddOrDeleteTaskAssetsTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(AddOrDeleteTaskAssetsTask.class);
	private Long taskId;
	private List<AssetIdentifier> newAssetIds;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private List<AssetIdentifier> assetIdsToDelete;

	public AddOrDeleteTaskAssetsTask(Long taskId, List<AssetIdentifier> newAssetIds) {
		this.taskId = taskId;
		this.newAssetIds = newAssetIds;
	}

	public AddOrDeleteTaskAssetsTask(Long taskId, List<AssetIdentifier> newAssetIds, List<AssetIdentifier> assetIdsToDelete) {
		this.taskId = taskId;
		this.newAssetIds = newAssetIds;
		this.assetIdsToDelete = assetIdsToDelete;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		super.assertParameterNotNull("taskId", taskId);
		// The add list is required even when only deletion is wanted, so a delete-only caller must
		// pass an empty list rather than null.
		super.assertParameterNotNull("assetIds", newAssetIds);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		// A non-null but empty add list passes validation and skips the save.
		if (newAssetIds != null && newAssetIds.size() > 0) {
			List<TaskAssetEntity> taskAssetEntities = new ArrayList<TaskAssetEntity>();
			
			for(AssetIdentifier assetId : newAssetIds) {
				TaskAssetEntity taskAssetEntity = new TaskAssetEntity();
				taskAssetEntity.setTaskId(taskId);
				taskAssetEntity.setAssetId(assetId);
				taskAssetEntities.add(taskAssetEntity);
			}
			
			TaskStorageManager.getInstance().saveTaskAssets(taskAssetEntities, request.getStorageContext());
			log.debug("Added assets to task. Task id - " + taskId);
		}
		
		// Runs after the save, so an asset listed in both lists is saved and then removed.
		if (assetIdsToDelete != null && assetIdsToDelete.size() > 0) {
			// Removals are described with the same task-and-asset entities as additions, so
			// deleteTaskAssets receives one entity per id to remove.
			List<TaskAssetEntity> taskAssetEntities = new ArrayList<TaskAssetEntity>();
			
			for(AssetIdentifier assetId : assetIdsToDelete) {
				TaskAssetEntity taskAssetEntity = new TaskAssetEntity();
				taskAssetEntity.setTaskId(taskId);
				taskAssetEntity.setAssetId(assetId);
				taskAssetEntities.add(taskAssetEntity);
			}
		
			TaskStorageManager.getInstance().deleteTaskAssets(taskAssetEntities, request.getStorageContext());
			log.debug("Deleted assets from task. Task id - " + taskId);
		}

		TaskResult<Void> taskResult = new TaskResult<Void>();
		log.trace("<<executeTask()");
		return taskResult;
	}

}

/*
 * Links each given asset to one task by building one TaskAssetEntity per asset identifier and
 * saving them all in a single TaskStorageManager call under the request's storage context.
 * Validation rejects a null task id or a null asset list.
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

public class AddNewTaskAssetsTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(AddNewTaskAssetsTask.class);
	
	private Long taskId;
	private List<AssetIdentifier> assetIds;

	public AddNewTaskAssetsTask(Long taskId, List<AssetIdentifier> assetIds) {
		this.taskId = taskId;
		this.assetIds = assetIds;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		super.assertParameterNotNull("taskId", taskId);
		super.assertParameterNotNull("assetIds", assetIds);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		log.debug("Adding assets to task. Task id - " + taskId);
		// Entities follow the input order, and the input is not filtered here, so a repeated asset
		// id yields a repeated entity.
		List<TaskAssetEntity> taskAssetEntities = new ArrayList<TaskAssetEntity>();
		for(AssetIdentifier assetId : assetIds) {
			TaskAssetEntity taskAssetEntity = new TaskAssetEntity();
			taskAssetEntity.setAssetId(assetId);
			taskAssetEntity.setTaskId(taskId);
			taskAssetEntities.add(taskAssetEntity);
		}
		
		// An empty asset list still reaches saveTaskAssets, with no entities.
		TaskStorageManager.getInstance().saveTaskAssets(taskAssetEntities, request.getStorageContext());

		log.trace("<<executeTask()");
		return new TaskResult<Void>();
	}

}

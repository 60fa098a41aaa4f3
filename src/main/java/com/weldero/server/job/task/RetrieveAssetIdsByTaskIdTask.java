/*
 * Returns the ids of all assets attached to one task. They are read through
 * TaskStorageManager.getTaskAssets and copied into a new list in storage order. Approval state
 * plays no part here. A null entity list from storage leaves the result without a value, while an
 * empty list gives an empty result list.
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

public class RetrieveAssetIdsByTaskIdTask extends TeamsTask<List<AssetIdentifier>> {

	private static final Log	log	= LogFactory.getLog(RetrieveJobsTask.class);

	private Long				taskId;

	/**
	 * 
	 * creates RetrieveAssetIdsByTaskIdTask instance
	 * 
	 * @param taskId
	 */
	public RetrieveAssetIdsByTaskIdTask(final Long taskId) {

		this.taskId = taskId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Requires a non-null taskId before storage is queried with it.
		super.assertParameterNotNull("taskId", taskId);
		
	}

	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");

		TaskResult<List<AssetIdentifier>> taskResult = new TaskResult<List<AssetIdentifier>>();

		log.debug("Retrieving assets associated with the task. Task Id: " + taskId);

		List<TaskAssetEntity> taskAssetEntities = TaskStorageManager.getInstance().getTaskAssets(taskId, request.getStorageContext());

		// Every entity's asset id is copied, duplicates included; nothing is filtered here.
		if (taskAssetEntities != null) {
			List<AssetIdentifier> assetIdentifiers = new ArrayList<AssetIdentifier>();
			for (TaskAssetEntity taskAssetEntity : taskAssetEntities) {
				assetIdentifiers.add(taskAssetEntity.getAssetId());
			}
			taskResult.setResultObject(assetIdentifiers);
		}

		log.trace("<<executeTask()");

		return taskResult;
	}
}

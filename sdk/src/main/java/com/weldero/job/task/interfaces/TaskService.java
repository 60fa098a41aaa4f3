/*
 * Declares four task operations: query tasks by TaskCriteria, fetch one Task by id, update a
 * task's TaskData and read a page of a task's assets. Each takes the caller's SecuritySession last
 * and may throw BaseTeamsException.
 */
package com.weldero.job.task.interfaces;

import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskCollection;
import com.weldero.job.task.TaskCriteria;
import com.weldero.job.task.TaskData;

/**
 * Remote business methods of TaskBean, as the bean declares them.
 */
public interface TaskService {

	TaskCollection retrieveTasks(TaskCriteria taskCriteria, SecuritySession securitySession) throws BaseTeamsException;

	Task retrieveTaskById(Long id, Boolean loadAssetDetails, Integer assetIdsLimit, SecuritySession securitySession) throws BaseTeamsException;

	Task updateTaskData(Long taskId, TaskData taskData, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Paging takes boxed Integer offset and limit beside an AssetDataLoadRequest, so the types
	 * allow null for either.
	 */
	AssetCollection getAssets(Long taskId, AssetDataLoadRequest assetDataLoadRequest, Integer offset, Integer limit, SecuritySession securitySession) throws BaseTeamsException;
}

/*
 * Returns every metadata category entity as an array, read by MetadataEntityStorageManager for the
 * request's storage context. The task takes no parameters and its validation step accepts any
 * request.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve all categories.
 *
 */
public final class RetrieveAllCategoriesTask
		extends TeamsTask<MetadataCategoryEntity[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllCategoriesTask.class);

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	{ /* intentionally empty */
	}

	protected TaskResult<MetadataCategoryEntity[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		// The array is placed in the result without filtering, so callers receive exactly what the
		// storage manager returned, null or empty included.
		MetadataCategoryEntity[] categories =
				MetadataEntityStorageManager.getInstance()
				.retrieveAllCategories(request.getStorageContext());

		TaskResult<MetadataCategoryEntity[]> result =
				new TaskResult<MetadataCategoryEntity[]>();
		result.setResultObject(categories);

		log.trace("<<executeTask()");
		return result;
	}

}

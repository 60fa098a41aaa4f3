/*
 * Returns the legacy-id-to-prompt map read through the legacy metadata storage manager for the
 * request's storage context. The task takes no parameters and its validation step accepts any
 * request.
 */
package com.eldanex.server.metadata.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.legacy.entity.LegacyMetadataEntityStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve the legacy id to prompt map.
 *
 */
public final class LegacyRetrieveLegacyIdToPromptMapTask
		extends TeamsTask<Map>
{
	private static final Log log = LogFactory.getLog(LegacyRetrieveLegacyIdToPromptMapTask.class);

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	{ /* intentionally empty */
	}

	protected TaskResult<Map> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		TaskResult<Map> result = new TaskResult<Map>();
		// The storage manager's return value becomes the result object directly with no check, so
		// the caller receives whatever it returns, null included.
		result.setResultObject(LegacyMetadataEntityStorageManager.getInstance()
				.retrieveLegacyIdToPromptMap(request.getStorageContext()));
		log.trace("<<executeTask()");
		return result;
	}

}

/*
 * Returns the legacy-id-to-field-id map that the legacy metadata storage manager reads for the
 * request's storage context. The task holds no parameters and its validation step accepts any
 * request, so executeTask is a single storage call whose map is wrapped in a new task result.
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
 * Retrieve the metadata legacy field to storage entity id map.
 *
 */
public final class LegacyRetrieveLegacyIdToFieldIdMapTask
		extends TeamsTask<Map>
{
	private static final Log log = LogFactory.getLog(LegacyRetrieveLegacyIdToFieldIdMapTask.class);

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
		// The map is passed through with no filtering or null check, so a null map becomes a null
		// result object.
		Map map = LegacyMetadataEntityStorageManager.getInstance()
				.getLegacyIdToFieldIdMap(request.getStorageContext());
		TaskResult<Map> result = new TaskResult<Map>();
		result.setResultObject(map);
		log.trace("<<executeTask()");
		return result;
	}

}

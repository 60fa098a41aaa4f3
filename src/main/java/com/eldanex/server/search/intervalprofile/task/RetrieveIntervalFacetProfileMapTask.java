/*
 * Fetches interval facet profiles keyed by TeamsIdentifier from the shared
 * IntervalFacetProfileStorageManager and wraps the map in a TaskResult. The task takes no
 * parameters of its own. validateRequestAndParameters only requires a session. executeTask passes
 * the request's storage context and that session to retrieveIntervalFacetProfileMap.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state besides the static logger, so the request and session passed in are its only
 * inputs.
 */
public final class RetrieveIntervalFacetProfileMapTask extends TeamsTask<Map<TeamsIdentifier, IntervalFacetProfile>>
{
	private static final Log log = LogFactory.getLog(RetrieveIntervalFacetProfileMapTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	{
		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Interval Facet Profiles with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, IntervalFacetProfile>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

		// The map goes into the result exactly as returned, with no check for null or empty.
		Map<TeamsIdentifier, IntervalFacetProfile> intervalProfileMap = storageManager.retrieveIntervalFacetProfileMap(context,
				session);

		TaskResult<Map<TeamsIdentifier, IntervalFacetProfile>> taskResult = new TaskResult<Map<TeamsIdentifier, IntervalFacetProfile>>();
		taskResult.setResultObject(intervalProfileMap);

		log.trace("<<executeTask()");

		return taskResult;
	}
}

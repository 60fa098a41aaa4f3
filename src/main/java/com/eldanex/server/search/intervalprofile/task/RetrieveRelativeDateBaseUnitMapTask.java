/*
 * Fetches the relative date base units keyed by TeamsIdentifier from the shared
 * IntervalFacetProfileStorageManager and returns the map in a TaskResult. It takes the same steps
 * as RetrieveRelativeDateBaseUnitListTask and differs only in calling
 * retrieveRelativeDateBaseUnitMap and in its result type. validateRequestAndParameters rejects
 * only a null session. executeTask pulls the storage context from the request and passes it, with
 * the session, to the storage manager.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveRelativeDateBaseUnitMapTask extends TeamsTask<Map<TeamsIdentifier, RelativeDateBaseUnit>>
{
	private static final Log log = LogFactory.getLog(RetrieveRelativeDateBaseUnitMapTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	{
		// Only the session is checked; a null request would fail later in executeTask when
		// getStorageContext is called on it.
		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Relative Date Base Units with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, RelativeDateBaseUnit>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

    // ----------------------------------------------------
		// Initialize objects from the given request and params.
    // ----------------------------------------------------
		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

    // ----------------------------------------------------
		// Retrieve the relative date base units by id.
    // ----------------------------------------------------
		Map<TeamsIdentifier, RelativeDateBaseUnit> baseUnitMap = storageManager.retrieveRelativeDateBaseUnitMap(context, session);

    // ----------------------------------------------------
		// Build and return results to the caller.
    // ----------------------------------------------------
		TaskResult<Map<TeamsIdentifier, RelativeDateBaseUnit>> taskResult = new TaskResult<Map<TeamsIdentifier, RelativeDateBaseUnit>>();
		// The map is set unchanged, so an empty map or a null is handed back to the caller rather
		// than turned into an error.
		taskResult.setResultObject(baseUnitMap);

		log.trace("<<executeTask()");

		return taskResult;
	}
}

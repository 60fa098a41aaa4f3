/*
 * Fetches the relative date adjustment units keyed by TeamsIdentifier from the shared
 * IntervalFacetProfileStorageManager and returns the map in a TaskResult. It follows the same
 * steps as RetrieveRelativeDateAdjustmentUnitListTask and differs only in calling
 * retrieveRelativeDateAdjustmentUnitMap and in its result type. validateRequestAndParameters only
 * rejects a null session. executeTask needs the request for its storage context, which it passes
 * with the session to the storage manager.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveRelativeDateAdjustmentUnitMapTask extends TeamsTask<Map<TeamsIdentifier, RelativeDateAdjustmentUnit>>
{
	private static final Log log = LogFactory.getLog(RetrieveRelativeDateAdjustmentUnitMapTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	{
		// Only the session is validated; a null request would instead fail in executeTask when
		// getStorageContext is called on it.
		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Relative Date Adjustment Units with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, RelativeDateAdjustmentUnit>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

    // ----------------------------------------------------
		// Initialize objects from the given request and params.
    // ----------------------------------------------------
		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

    // ----------------------------------------------------
		// Retrieve the relative date adjustment units by id.
    // ----------------------------------------------------
		Map<TeamsIdentifier, RelativeDateAdjustmentUnit> adjustmentUnitMap = storageManager.retrieveRelativeDateAdjustmentUnitMap(context, session);

    // ----------------------------------------------------
		// Build and return results to the caller.
    // ----------------------------------------------------
		TaskResult<Map<TeamsIdentifier, RelativeDateAdjustmentUnit>> taskResult = new TaskResult<Map<TeamsIdentifier, RelativeDateAdjustmentUnit>>();
		// The map is stored as returned, so an empty map or a null reaches the caller instead of
		// raising an error here.
		taskResult.setResultObject(adjustmentUnitMap);

		log.trace("<<executeTask()");

		return taskResult;
	}
}

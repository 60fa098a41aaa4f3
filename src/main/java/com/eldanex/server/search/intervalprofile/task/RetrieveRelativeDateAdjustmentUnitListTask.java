/*
 * Fetches the relative date adjustment units as a list from the shared
 * IntervalFacetProfileStorageManager and returns them in a TaskResult. The task has no fields.
 * validateRequestAndParameters only rejects a null session. executeTask reads the storage context
 * from the request, passes it with the session to retrieveRelativeDateAdjustmentUnits and sets the
 * list as the result object. RetrieveRelativeDateAdjustmentUnitMapTask reads the same kind of
 * units keyed by id instead.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveRelativeDateAdjustmentUnitListTask extends TeamsTask<List<RelativeDateAdjustmentUnit>>
{
	private static final Log log = LogFactory.getLog(RetrieveRelativeDateAdjustmentUnitListTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	{
		// The request is not checked here, yet executeTask calls getStorageContext on it, so a
		// null request fails there with a NullPointerException instead of this message.
		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Relative Date Adjustment Units with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<List<RelativeDateAdjustmentUnit>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

    // ----------------------------------------------------
		// Initialize objects from the given request and params.
    // ----------------------------------------------------
		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

    // ----------------------------------------------------
		// Retrieve the relative date adjustment units.
    // ----------------------------------------------------
		List<RelativeDateAdjustmentUnit> adjustmentUnitList = storageManager.retrieveRelativeDateAdjustmentUnits(context, session);


    // ----------------------------------------------------
		// Build and return results to the caller.
    // ----------------------------------------------------
		TaskResult<List<RelativeDateAdjustmentUnit>> taskResult = new TaskResult<List<RelativeDateAdjustmentUnit>>();
		// An empty list or a null from the storage manager is not treated as an error and is
		// passed to the caller unchanged.
		taskResult.setResultObject(adjustmentUnitList);

		log.trace("<<executeTask()");

		return taskResult;
	}
}

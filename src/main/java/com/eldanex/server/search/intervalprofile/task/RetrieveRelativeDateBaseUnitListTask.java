/*
 * Fetches the relative date base units as a list from the shared
 * IntervalFacetProfileStorageManager and returns them in a TaskResult. The task keeps no state.
 * validateRequestAndParameters only rejects a null session. executeTask takes the storage context
 * from the request, passes it with the session to retrieveRelativeDateBaseUnits and sets the list
 * as the result object. RetrieveRelativeDateBaseUnitMapTask returns the same kind of units keyed
 * by id.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveRelativeDateBaseUnitListTask extends TeamsTask<List<RelativeDateBaseUnit>>
{
	private static final Log log = LogFactory.getLog(RetrieveRelativeDateBaseUnitListTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	{
		// The request is not validated, although executeTask reads its storage context, so a null
		// request surfaces there as a NullPointerException.
		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Relative Date Base Units with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<List<RelativeDateBaseUnit>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

    // ----------------------------------------------------
		// Initialize objects from the given request and params.
    // ----------------------------------------------------
		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

    // ----------------------------------------------------
		// Retrieve the relative date base units.
    // ----------------------------------------------------
		List<RelativeDateBaseUnit> baseUnitList = storageManager.retrieveRelativeDateBaseUnits(context, session);


    // ----------------------------------------------------
		// Build and return results to the caller.
    // ----------------------------------------------------
		TaskResult<List<RelativeDateBaseUnit>> taskResult = new TaskResult<List<RelativeDateBaseUnit>>();
		// No check is made on the list, so an empty list or a null from the storage manager
		// reaches the caller as it is.
		taskResult.setResultObject(baseUnitList);

		log.trace("<<executeTask()");

		return taskResult;
	}
}

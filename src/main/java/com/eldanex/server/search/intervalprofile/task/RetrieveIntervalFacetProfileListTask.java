/*
 * Fetches a list of interval facet profiles from the shared IntervalFacetProfileStorageManager and
 * wraps the list in a TaskResult. The flag and profile type given to the constructor are the only
 * inputs besides the request and session. validateRequestAndParameters checks only the session.
 * executeTask takes the storage context from the request and hands both constructor values
 * straight to retrieveIntervalFacetProfiles.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalProfileConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveIntervalFacetProfileListTask extends TeamsTask<List<IntervalFacetProfile>>
{
	private static final Log log = LogFactory.getLog(RetrieveIntervalFacetProfileListTask.class);

	/**
	 * Boxed, so it can hold null; neither this field nor _types is validated, and a null is passed
	 * on to the storage manager unchanged.
	 */
	private Boolean _getIntervalsFlag;
	private IntervalProfileConstants.PROFILE_TYPES _types;

	public RetrieveIntervalFacetProfileListTask(Boolean getIntervalsFlag, IntervalProfileConstants.PROFILE_TYPES types)
	{
		_getIntervalsFlag = getIntervalsFlag;
		_types = types;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	{
		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Interval Facet Profiles with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<List<IntervalFacetProfile>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

		// Whatever list the storage manager returns, including an empty list or null, becomes the
		// result object without any check.
		List<IntervalFacetProfile> intervalProfileList = storageManager.retrieveIntervalFacetProfiles(_getIntervalsFlag, _types, context, session);

		TaskResult<List<IntervalFacetProfile>> taskResult = new TaskResult<List<IntervalFacetProfile>>();
		taskResult.setResultObject(intervalProfileList);

		log.trace("<<executeTask()");

		return taskResult;
	}
}

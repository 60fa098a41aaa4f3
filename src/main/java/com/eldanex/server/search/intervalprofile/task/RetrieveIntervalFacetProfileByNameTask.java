/*
 * Looks up one interval facet profile by name through the shared
 * IntervalFacetProfileStorageManager and wraps it in a TaskResult. The name is set by the
 * constructor or setIntervalProfileName before the task runs. validateRequestAndParameters rejects
 * a null name or a null session. executeTask takes the storage context from the request and
 * returns whatever the storage manager gives back for that name.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveIntervalFacetProfileByNameTask extends TeamsTask<IntervalFacetProfile>
{
	private static final Log log = LogFactory.getLog(RetrieveIntervalFacetProfileByNameTask.class);

	private String profileName;

	public RetrieveIntervalFacetProfileByNameTask(String profileName)
	{
		setIntervalProfileName(profileName);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only null is rejected here, so an empty or blank name reaches the lookup unchanged.
		if (this.profileName == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Interval Facet Profile with a null profileName.");
		}

		if (session == null)
		{
			throw new IllegalArgumentException("Cannot retrieve Interval Facet Profile with a null SecuritySession.");
		}
	}

	@Override
	protected TaskResult<IntervalFacetProfile> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

		// The returned profile is not checked, so a null from the storage manager becomes the
		// result object as it is.
		IntervalFacetProfile intervalProfile = storageManager.retrieveIntervalFacetProfileByName(profileName, true, context, session);

		TaskResult<IntervalFacetProfile> taskResult = new TaskResult<IntervalFacetProfile>();
		taskResult.setResultObject(intervalProfile);

		log.trace("<<executeTask()");

		return taskResult;
	}

	/**
	 * Stores the name untrimmed and can replace it at any time before executeTask reads the field.
	 */
	public void setIntervalProfileName(String profileName)
	{
		this.profileName = profileName;
	}
}

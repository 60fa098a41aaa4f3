/*
 * Releases the lock on one interval facet profile, chosen by the id given to the constructor or
 * setIntervalProfileId, through the shared IntervalFacetProfileStorageManager.
 * validateRequestAndParameters rejects only a null id. executeTask takes the storage context from
 * the request and asks the storage manager to unlock the profile for the session. It returns a
 * TaskResult with no result object set. UpdateIntervalFacetProfileTask reads the lock holder
 * through the same storage manager before it writes.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UnlockIntervalFacetProfileTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(UnlockIntervalFacetProfileTask.class);

	private TeamsIdentifier profileId;

	public UnlockIntervalFacetProfileTask(TeamsIdentifier profileId)
	{
		setIntervalProfileId(profileId);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// The session is not checked here; it is passed to the storage manager as given.
		if (profileId == null)
		{
			throw new IllegalArgumentException("Cannot unlock Interval Facet Profile with null profileId");
		}
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

		// Created before the unlock call; if unlockIntervalFacetProfile throws, the exception
		// leaves the method and this empty result is dropped.
		TaskResult taskResult = new TaskResult();

    // ----------------------------------------------------
		// Call the data access layer to unlock the profile.
    // ----------------------------------------------------
		storageManager.unlockIntervalFacetProfile(profileId, context, session);

		return taskResult;
	}

	public void setIntervalProfileId(TeamsIdentifier profileId)
	{
		this.profileId = profileId;
	}
}

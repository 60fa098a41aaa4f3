/*
 * Saves changes to an existing interval facet profile, and only for the user who currently holds
 * its lock. Validation first checks the id and name and trims them in place, then passes the
 * profile to the inherited validateIntervals. executeTask reads the lock holder from
 * IntervalFacetProfileStorageManager and rejects a profile that is unlocked or locked by someone
 * else. It then rejects a name the inherited checkIntervalFacetProfileNameExists reports as taken,
 * and only after that asks the storage manager to update. The checks in executeTask raise
 * BaseTeamsException with a message key and default text.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UpdateIntervalFacetProfileTask extends IntervalFacetProfileTask
{
	private static final Log log = LogFactory.getLog(UpdateIntervalFacetProfileTask.class);

	private IntervalFacetProfile _intervalProfile;

	public UpdateIntervalFacetProfileTask(IntervalFacetProfile intervalProfile)
	{
		setIntervalFacetProfile(intervalProfile);
	}

	/**
	 * Changes the caller's profile object: the id and name are replaced by trimmed copies, so
	 * later checks and the update see the trimmed values. For example, a name of "  Q1 " becomes
	 * "Q1", while "   " trims to an empty string and is rejected. The id is handled the same way
	 * by building a new TeamsIdentifier from its trimmed string.
	 */
	private void validateRequiredFields(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		if (_intervalProfile == null)
		{
			throw new IllegalArgumentException("Cannot update a null Interval Facet Profile.");
		}

		if (_intervalProfile.getId() == null)
		{
			throw new IllegalArgumentException("Interval facet profile has no id");
		}

		// The trim has to come before the length check, or an id made only of spaces would pass as
		// non-empty.
		_intervalProfile.setId(new TeamsIdentifier(_intervalProfile.getId().asString().trim()));
		if (_intervalProfile.getId().asString().length() == 0)
		{
			throw new IllegalArgumentException("Interval facet profile has empty id");
		}

		if (_intervalProfile.getName() == null)
		{
			throw new IllegalArgumentException("Interval Facet Profile has no name");
		}

		_intervalProfile.setName(_intervalProfile.getName().trim());
		if (_intervalProfile.getName().length() == 0)
		{
			throw new IllegalArgumentException("Interval Facet Profile has empty name");
		}
	}


	/**
	 * Runs the field checks before validateIntervals, so the inherited check gets a non-null
	 * profile whose id and name are trimmed and non-empty.
	 */
	@Override
	public void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
    // ----------------------------------------------------
		// Validate the required fields first.
    // ----------------------------------------------------
		validateRequiredFields(request, session);

    // ----------------------------------------------------
		// Use the base class to validate the rest of the fields.
    // ----------------------------------------------------
		validateIntervals(_intervalProfile, request, session);

	}

	@Override
	protected TaskResult<IntervalFacetProfile> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

    // ----------------------------------------------------
		// Initialize objects from the given request and params.
    // ----------------------------------------------------
		IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();

		StorageContext context = request.getStorageContext();

    // ----------------------------------------------------
		// If the current user does not have the profile locked, return an error.
    // ----------------------------------------------------
		String currentUserId = session.getUserId().asString();
		// The lock holder is compared as a string with the session user's asString value, and null
		// means no one holds the lock. For example, if u2 holds the lock and u1 calls, equals
		// fails and the error data records the profile id and u1.
		String lockUserId = storageManager.getIntervalFacetProfileLockUserId(_intervalProfile.getId(), context);
		if (lockUserId == null)
		{
			throw new BaseTeamsException("message.error.intervalprofile.is.not.locked", "The Interval Facet Profile is not locked.");
		}
		else if (!lockUserId.equals(currentUserId))
		{
			Map data = new HashMap();
			data.put("Interval Facet Profile Id", _intervalProfile.getId());
			data.put("Current User Id", currentUserId);
			throw new BaseTeamsException("message.error.intervalprofile.is.locked.by.another.user",
					"The Interval Facet Profile is locked by a different user.", data);
		}

    // ----------------------------------------------------
		// Check for a duplicate name.
    // ----------------------------------------------------
		boolean profileExists = checkIntervalFacetProfileNameExists(_intervalProfile, context, session, storageManager);
		// Comes after the lock check, so a caller without the lock gets the lock error even when
		// the name is also taken.
		if (profileExists == true)
		{
			throw new BaseTeamsException("message.error.intervalprofile.duplicate.name", "Interval Facet Profile name already exists");
		}

    // ----------------------------------------------------
		// Call the data access layer to update the profile.
    // ----------------------------------------------------
		IntervalFacetProfile newProfile = storageManager.updateIntervalFacetProfile(_intervalProfile, context, session);
		// A null from updateIntervalFacetProfile is reported as not found instead of being
		// returned as an empty result.
		if (newProfile == null)
		{
			throw new BaseTeamsException("message.error.intervalprofile.not.found", "Interval Facet Profile not found");
		}

    // ----------------------------------------------------
		// Build and return the results.
    // ----------------------------------------------------
		TaskResult<IntervalFacetProfile> taskResult = new TaskResult<IntervalFacetProfile>();
		// The caller receives the profile returned by the storage manager, not the submitted
		// object.
		taskResult.getResultDetails().setResultObject(newProfile);

		log.trace("<<executeTask()");

		return taskResult;
	}

	public void setIntervalFacetProfile(IntervalFacetProfile intervalProfile)
	{
		_intervalProfile = intervalProfile;
	}
}

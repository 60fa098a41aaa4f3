/*
 * Imports a supplied list of interval facet profiles by comparing each one against the profiles
 * already stored and then creating, updating or skipping it. All existing profiles are read first
 * into an id list, a name list and an id-to-name map, and every decision in the loop is made
 * against that snapshot. Ids not yet stored are created unless their name is already taken. Stored
 * ids are updated only when overwrite is on, wrapped in a lock and an unlock. The first failure or
 * conflict throws and stops the import, and on success the task returns the created profiles
 * followed by the updated ones.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.IntervalProfileConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.intervalprofile.task.CreateIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.LockIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.RetrieveIntervalFacetProfileListTask;
import com.eldanex.server.search.intervalprofile.task.UnlockIntervalFacetProfileTask;
import com.eldanex.server.search.intervalprofile.task.UpdateIntervalFacetProfileTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Import task whose result object is the list of profiles that were actually created or updated.
 */
public class AdminImportIntervalFacetProfilesTask extends AdminImportBaseTask<List<IntervalFacetProfile>>
{
	private static final Log log = LogFactory.getLog(AdminImportIntervalFacetProfilesTask.class);

	/**
	 * Profiles to import, as given to the constructor; validation only requires the list to be
	 * non-null.
	 */
	List<IntervalFacetProfile> intervalFacetProfiles;

	/**
	 * The overwrite flag decides whether an incoming profile whose id already exists is updated or
	 * just logged and skipped.
	 */
	public AdminImportIntervalFacetProfilesTask(List<IntervalFacetProfile> interFacetProfiles, boolean isOverwrite)
	{
		this.intervalFacetProfiles = interFacetProfiles;
		this.isOverwrite = isOverwrite;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Rejects a null list before execution; an empty list passes here and is handled in
		// executeTask.
		assertParameterNotNull("intervalFacetProfiles", intervalFacetProfiles);
	}

	@Override
	protected TaskResult<List<IntervalFacetProfile>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// check received list is empty
		if (isConfigurationEmpty(intervalFacetProfiles))
		{
			// Nothing to import, so the result is returned without ever setting a result object.
			return new TaskResult<List<IntervalFacetProfile>>();
		}

		// Initialize list of final Interval Facet Profiles
		List<IntervalFacetProfile> addedIntervalFacetProfiles = new ArrayList<IntervalFacetProfile>();
		List<IntervalFacetProfile> updatedIntervalFacetProfiles = new ArrayList<IntervalFacetProfile>();
		List<IntervalFacetProfile> finalIntervalFacetProfileList = new ArrayList<IntervalFacetProfile>();
		// These three collections hold only profiles that existed before this import; profiles
		// created later in the loop are never added to them.
		List<TeamsIdentifier> existingIntervalFacetProfileIds = new ArrayList<TeamsIdentifier>();
		List<String> existingIntervalFacetProfileNames = new ArrayList<String>();
		Map<TeamsIdentifier, String> intervalFacetProfileIdToNameMap = new HashMap<TeamsIdentifier, String>();

		try
		{
			// Loads the existing profiles of every profile type, so that id and name checks cover
			// all stored types.
			RetrieveIntervalFacetProfileListTask retrieveIntervalFacetProfileListTask = new RetrieveIntervalFacetProfileListTask(true,
					IntervalProfileConstants.PROFILE_TYPES.ALL);
			List<IntervalFacetProfile> existingIntervalFacetProfiles = retrieveIntervalFacetProfileListTask
					.execute(request, session).getResultObject();

			// A null or empty existing list leaves the lookups empty, so every incoming profile
			// takes the create path.
			if (existingIntervalFacetProfiles != null && !existingIntervalFacetProfiles.isEmpty())
			{
				for (IntervalFacetProfile intervalFacetProfile : existingIntervalFacetProfiles)
				{
					existingIntervalFacetProfileIds.add(intervalFacetProfile.getId());
					existingIntervalFacetProfileNames.add(intervalFacetProfile.getName());
					// The map keeps the current name per id for the overwrite check below; if the
					// same id appeared twice, the last name read would win.
					intervalFacetProfileIdToNameMap.put(intervalFacetProfile.getId(), intervalFacetProfile.getName());
				}
			}
		} catch (BaseTeamsException bte)
		{
			// A failed lookup aborts the whole import before any profile has been created or
			// updated.
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Interval Facet Profiles")
					+ bte.getMessage());
			String errorText = "Error retrieving existing Interval Facet Profiles";
			addErrorMessageToExceptionData(bte, errorText, true);
			throw bte;
		}


		// Any exception thrown inside this loop ends the task, and profiles already created or
		// updated in earlier passes are not undone here.
		for (IntervalFacetProfile intervalFacetProfile : intervalFacetProfiles)
		{
			if (!AdminImportUtils.isDuplicateTeamId(intervalFacetProfile.getId(), existingIntervalFacetProfileIds))
			{
				// No id conflict

				if (!AdminImportUtils.isDuplicateName(intervalFacetProfile.getName(), existingIntervalFacetProfileNames))
				{
					// Not duplicate -> create
					try
					{
						// A new id with a free name is created as given, with its own id and name.
						CreateIntervalFacetProfileTask createIntervalFacetProfileTask = new CreateIntervalFacetProfileTask(intervalFacetProfile);
						createIntervalFacetProfileTask.execute(request, session);
						addedIntervalFacetProfiles.add(intervalFacetProfile);
						log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
								"Interval Facet Profile", intervalFacetProfile.getId().toString(),
								intervalFacetProfile.getName()));
					} catch (BaseTeamsException bte)
					{
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
								"Interval Facet Profile", intervalFacetProfile.getId().toString(),
								intervalFacetProfile.getName()) + bte.getMessage());
						String errorText = String.format("Error creating Interval Facet Profile [Id: %s; Name: %s]", intervalFacetProfile.getId()
								.toString(), intervalFacetProfile.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						throw bte;
					}
				} else
				{
					// Duplicate name conflict
					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.",
							"Interval Facet Profile", intervalFacetProfile.getId().toString(),
							intervalFacetProfile.getName()));
					// The id is new but the name is already in use, so the import stops with a
					// name-conflict error instead of creating a second profile with that name.
					String errorText = String.format(
							"Unable to create Interval Facet Profile [Id: %s; Name: %s] due to a name conflict. Interval Facet Profile names must be unique",
							intervalFacetProfile.getId().toString(), intervalFacetProfile.getName());
					// The exception is built here rather than caught, which is why the data call
					// below passes false where the rethrow paths pass true.
					BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
					addErrorMessageToExceptionData(bte, errorText, false);
					throw bte;
				}
			} else
			{
				// Id Conflict
				if (isOverwrite)
				{
					// A rename is rejected only if the new name belongs to some stored profile.
					// For example, with stored A="Sales" and B="Ops", incoming A="Ops" fails,
					// while incoming A="sales" differs only in case from its own current name and
					// skips the duplicate check.
					if (!intervalFacetProfile.getName().equalsIgnoreCase(intervalFacetProfileIdToNameMap.get(intervalFacetProfile.getId()))
							&& AdminImportUtils.isDuplicateName(intervalFacetProfile.getName(), existingIntervalFacetProfileNames))
					{
						// overwrite -> name conflict
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.",
								"Interval Facet Profile", intervalFacetProfile.getId().toString(),
								intervalFacetProfile.getName()));
						String errorText = String.format(
								"Unable to update Interval Facet Profile [Id: %s; Name: %s] due to a name conflict. Interval Facet Profile names must be unique",
								intervalFacetProfile.getId().toString(), intervalFacetProfile.getName());
						BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
						addErrorMessageToExceptionData(bte, errorText, false);
						throw bte;
					}

					// overwrite -> update
					try
					{
						// The profile is locked before it is updated; if locking fails, nothing is
						// changed and the import stops.
						LockIntervalFacetProfileTask lockIntervalFacetProfileTask = new LockIntervalFacetProfileTask(intervalFacetProfile.getId());
						lockIntervalFacetProfileTask.execute(request, session);
					} catch (BaseTeamsException bte)
					{
						log.error(String.format("ERROR -> locking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
								"Interval Facet Profile", intervalFacetProfile.getId().toString(),
								intervalFacetProfile.getName()) + bte.getMessage());
						String errorText = String.format("Unable to lock Interval Facet Profile [Id: %s; Name: %s]",
								intervalFacetProfile.getId().toString(), intervalFacetProfile.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						throw bte;
					}

					// The finally block releases the lock after the update attempt, whether the
					// update succeeded or threw.
					try
					{
						try
						{
							UpdateIntervalFacetProfileTask updateIntervalFacetProfileTask = new UpdateIntervalFacetProfileTask(intervalFacetProfile);
							updateIntervalFacetProfileTask.execute(request, session);
							updatedIntervalFacetProfiles.add(intervalFacetProfile);
							log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
									"Interval Facet Profile", intervalFacetProfile.getId().toString(),
									intervalFacetProfile.getName()));
						} catch (BaseTeamsException bte)
						{
							log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
									"Interval Facet Profile", intervalFacetProfile.getId().toString(),
									intervalFacetProfile.getName()) + bte.getMessage());
							String errorText = String.format("Error updating Interval Facet Profile [Id: %s; Name: %s]", intervalFacetProfile.getId()
									.toString(), intervalFacetProfile.getName());
							addErrorMessageToExceptionData(bte, errorText, true);
							throw bte;
						}
					} finally
					{
						try
						{
							// If the update has already thrown and unlocking also fails, the
							// unlock exception is the one that propagates and the update's
							// exception is lost.
							UnlockIntervalFacetProfileTask unlockIntervalFacetProfileTask = new UnlockIntervalFacetProfileTask(
									intervalFacetProfile.getId());
							unlockIntervalFacetProfileTask.execute(request, session);
						} catch (BaseTeamsException bte)
						{
							log.error(String.format("ERROR -> unlocking Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
									"Interval Facet Profile", intervalFacetProfile.getId().toString(),
									intervalFacetProfile.getName()) + bte.getMessage());
							String errorText = String.format("Unable to unlock Interval Facet Profile [Id: %s; Name: %s]", intervalFacetProfile.getId()
									.toString(), intervalFacetProfile.getName());
							addErrorMessageToExceptionData(bte, errorText, true);
							throw bte;
						}
					}
				} else
				{
					// not overwrite -> skip
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.",
							"Interval Facet Profile", intervalFacetProfile.getId().toString(), intervalFacetProfile
									.getName()));
				}
			}
		}

		// Added profiles come first and updated ones after them; skipped profiles are left out of
		// the result.
		finalIntervalFacetProfileList.addAll(addedIntervalFacetProfiles);
		finalIntervalFacetProfileList.addAll(updatedIntervalFacetProfiles);

		TaskResult<List<IntervalFacetProfile>> result = new TaskResult<List<IntervalFacetProfile>>();
		result.setResultObject(finalIntervalFacetProfileList);

		return result;
	}
}
